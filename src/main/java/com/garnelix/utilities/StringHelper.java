package com.garnelix.utilities;

import android.content.Context;
import android.os.Build;

import com.garnelix.R;

import java.util.Locale;

public class StringHelper {

    /**
     * The device's maker and model, e.g. "Google Pixel 7", as the server lists the session.
     */
    public static String getDeviceName() {
        String manufacturer = TextUtil.checkNullEmpty(Build.MANUFACTURER);
        String model = TextUtil.checkNullEmpty(Build.MODEL);
        // Locale.US keeps the case change independent of the device language. Maker "Acme" with
        // model "ACME X1" gives "ACME X1", not "Acme ACME X1".
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * A runtime in minutes ("95") as "1 h 35 min"; "" when it is not a number.
     */
    public static String formatRuntime(Context context, String runtime) {
        try {
            int minutes = Integer.parseInt(runtime.trim());
            // 95 gives hours 1 and minutes 35. A negative number takes the minutes form.
            if (minutes >= 60) {
                return context.getString(R.string.runtime_hours_minutes, minutes / 60, minutes % 60);
            }
            return context.getString(R.string.runtime_minutes, minutes);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A player position in milliseconds as the watched list keeps it, "HH:mm:ss".
     */
    public static String getCurrentPlayTime(long millis) {
        long seconds = millis / 1000;
        // Hours do not wrap at 24: 90000000 ms gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * The reverse of getCurrentPlayTime; 0 for a missing or malformed time.
     */
    public static long getPlayTimeMillis(String playTime) {
        try {
            String[] parts = playTime.split(":");
            // "01:02:03" gives (1*60+2)*60+3 = 3723 s, which is 3723000 ms. Fewer than three parts
            // gives 0, and extra parts are ignored.
            return ((Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 + Long.parseLong(parts[2])) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }
}
