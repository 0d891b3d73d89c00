/*
 * Keeps the recently-watched list as one JSON file in the app's files directory. Every read, save
 * and clear goes through a single daemon thread, so they run in the order they were called: a save
 * followed by a read returns the saved list. A read posts its StorageRunnable to the main thread
 * with the list, or with null when there is no file or it can't be read or parsed.
 */
package com.garnelix.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garnelix.models.responses.ResLightContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The device's copy of the recently-watched row, kept as JSON in the app's files. Reads and writes
 * run in order on one background thread; a read's runnable runs on the main thread.
 */
public class Storage {

    private static final String RECENTLY_WATCHED_FILE = "recently_watched.json";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Storage");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void getRecentlyWatched(Context context, final StorageRunnable<List<ResLightContent>> runnable) {
        final File file = new File(context.getFilesDir(), RECENTLY_WATCHED_FILE);
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no file, data is left as it was, which is null for a new runnable.
                    if (file.exists()) {
                        byte[] bytes = new byte[(int) file.length()];
                        FileInputStream in = new FileInputStream(file);
                        int read = 0;
                        // Loops until the array is full, because one read may return fewer bytes
                        // than asked.
                        while (read < bytes.length) {
                            read += in.read(bytes, read, bytes.length - read);
                        }
                        in.close();
                        runnable.data = new Gson().fromJson(new String(bytes, "UTF-8"), new TypeToken<List<ResLightContent>>() {
                        }.getType());
                    }
                } catch (Exception e) {
                    // A read or parse failure also gives null.
                    runnable.data = null;
                }
                // Posted in every case, so the caller always gets its callback.
                handler.post(runnable);
            }
        });
    }

    public static void saveRecentlyWatched(Context context, final List<ResLightContent> list) {
        final File file = new File(context.getFilesDir(), RECENTLY_WATCHED_FILE);
        // Serialized now on the caller's thread, so changes made to the list afterwards don't
        // reach the file.
        final String json = new Gson().toJson(list);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each save replaces the whole file.
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(json.getBytes("UTF-8"));
                    out.close();
                } catch (Exception e) {
                }
            }
        });
    }

    public static void clearRecentlyWatched(Context context) {
        final File file = new File(context.getFilesDir(), RECENTLY_WATCHED_FILE);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Queued behind any earlier save, so it removes what that save wrote.
                file.delete();
            }
        });
    }
}
