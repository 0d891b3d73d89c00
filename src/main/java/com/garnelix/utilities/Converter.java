/*
 * Unit and time conversions: between dp and pixels using the display density, and from server
 * times to a display format.
 */
package com.garnelix.utilities;

import android.content.Context;

import com.garnelix.constants.Defines;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Converter {

    /**
     * Rounds to the nearest pixel. For example, at density 1.5, 10 dp gives 15 and 3 dp gives 4.5,
     * which rounds to 5.
     */
    public static int ConvertDpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * No rounding is done; for example, 15 px at density 1.5 gives 10.0.
     */
    public static float convertPixelsToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Turns a server time (ISO 8601, UTC) into Defines.DATE_HOUR_STRING_FORMAT, in the device's
     * time zone when deviceZone is true, else in UTC; unparseable input gives "".
     */
    public static String getDateTimeZoneBased(String date, boolean deviceZone) {
        try {
            // New formatters are made on each call, so calls on different threads share none.
            // Parsing uses UTC, and formatting uses the chosen zone.
            SimpleDateFormat in = new SimpleDateFormat(Defines.ISO_8601_24H_FULL_FORMAT, Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat out = new SimpleDateFormat(Defines.DATE_HOUR_STRING_FORMAT, Locale.US);
            out.setTimeZone(deviceZone ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
            return out.format(in.parse(date));
        } catch (Exception e) {
            return "";
        }
    }
}
