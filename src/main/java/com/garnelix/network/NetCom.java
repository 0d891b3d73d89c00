/*
 * Each public method maps one server operation to an HTTP method, a path and an optional request
 * object, then passes them with a NetComRunnable to call. call does the request on a pool thread,
 * parses the body with Gson into the runnable's declared type, and posts the runnable to the main
 * looper. The runnable carries its own result, because responseCode and responseData are written
 * into it before it runs. The static generation counter is shared by every NetCom, so
 * cancelAllCalls on any instance drops the pending replies of all of them.
 */
package com.garnelix.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garnelix.R;
import com.garnelix.constants.Defines;
import com.garnelix.models.requests.ReqCancelSubscription;
import com.garnelix.models.requests.ReqChangePassword;
import com.garnelix.models.requests.ReqDeleteWatching;
import com.garnelix.models.requests.ReqLogin;
import com.garnelix.models.requests.ReqLoginOAuth;
import com.garnelix.models.requests.ReqSignup;
import com.garnelix.models.requests.ReqVoucher;
import com.garnelix.models.requests.ReqWatching;
import com.garnelix.models.responses.ResAccount;
import com.garnelix.models.responses.ResCancelSubscription;
import com.garnelix.models.responses.ResChangePassword;
import com.garnelix.models.responses.ResContentCarousel;
import com.garnelix.models.responses.ResHomeTagsList;
import com.garnelix.models.responses.ResLightContent;
import com.garnelix.models.responses.ResLogin;
import com.garnelix.models.responses.ResLogout;
import com.garnelix.models.responses.ResMenuItem;
import com.garnelix.models.responses.ResSignup;
import com.garnelix.models.responses.ResWatchByTitle;
import com.garnelix.models.responses.ResWatching;
import com.garnelix.models.responses.ResWatchingList;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.models.responses.schedule.LiveChannelSchedule;
import com.garnelix.utilities.PreferencesUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Calls the streaming server (R.string.server_url) off the main thread and runs each call's
 * NetComRunnable on the main thread with the parsed reply. The stored cookie goes in the Cookie
 * header.
 */
public class NetCom {

    /**
     * Cached pool, so calls run side by side instead of queuing; its daemon threads don't hold the
     * process open.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "NetCom");
            thread.setDaemon(true);
            return thread;
        }
    });

    // Raised by cancelAllCalls; a reply is delivered only when no cancel came after its call began.
    private static volatile int generation = 0;

    private final Context context;
    /**
     * Gson is thread-safe, so this one instance serves both the calling thread for bodies and the
     * pool threads for replies.
     */
    private final Gson gson = new Gson();

    public NetCom(Context context) {
        this.context = context;
    }

    /**
     * Replies of calls begun before this are dropped, but their HTTP requests still run to the
     * end. For example, a call begun at 3 finds 4 when it returns, and its runnable never runs.
     */
    public void cancelAllCalls() {
        generation++;
    }

    public void postLogin(NetComRunnable<ResLogin> runnable, ReqLogin reqLogin) {
        call("POST", "api/login", reqLogin, runnable);
    }

    public void postFBLogin(NetComRunnable<ResLogin> runnable, ReqLoginOAuth reqLoginOAuth) {
        call("POST", "api/login/oauth", reqLoginOAuth, runnable);
    }

    public void postSignup(NetComRunnable<ResSignup> runnable, ReqSignup reqSignup) {
        call("POST", "api/signup", reqSignup, runnable);
    }

    public void getLogout(NetComRunnable<ResLogout> runnable) {
        call("GET", "api/logout", null, runnable);
    }

    public void getAccount(NetComRunnable<ResAccount> runnable) {
        call("GET", "api/account", null, runnable);
    }

    /**
     * Typed String, so a reply that Gson can't read as JSON is still handed over as raw text.
     */
    public void getVoucher(NetComRunnable<String> runnable, ReqVoucher reqVoucher) {
        call("GET", "api/voucher?voucherName=" + encode(reqVoucher.getVoucherName()), null, runnable);
    }

    public void postChangePassword(NetComRunnable<ResChangePassword> runnable, ReqChangePassword reqChangePassword) {
        call("POST", "api/account/password", reqChangePassword, runnable);
    }

    public void deleteCancelSubscription(NetComRunnable<ResCancelSubscription> runnable, ReqCancelSubscription reqCancelSubscription, String transactionId) {
        call("DELETE", "api/subscription/" + encode(transactionId), reqCancelSubscription, runnable);
    }

    public void getHomeTags(NetComRunnable<ResHomeTagsList> runnable, Context context) {
        call("GET", "api/home/tags", null, runnable);
    }

    /**
     * The runnable must be built with a Type, such as a TypeToken's, because a Class can't carry
     * the map's generic parameters.
     */
    public void getHomePageContentLight(NetComRunnable<HashMap<String, List<ResLightContent>>> runnable, Context context) {
        call("GET", "api/home/content", null, runnable);
    }

    public void getContentCarousel(NetComRunnable<ResContentCarousel> runnable) {
        call("GET", "api/home/carousel", null, runnable);
    }

    /**
     * Paging values go in unencoded. For example, category "a b", size 20 and offset 40 give
     * api/category?id=a+b&size=20&offset=40.
     */
    public void getMoviesForCategory(NetComRunnable<List<ResMovie>> runnable, String category, int size, int offset) {
        call("GET", "api/category?id=" + encode(category) + "&size=" + size + "&offset=" + offset, null, runnable);
    }

    public void getMoviesForTag(NetComRunnable<List<ResMovie>> runnable, String tag, int size, int offset) {
        call("GET", "api/tag?id=" + encode(tag) + "&size=" + size + "&offset=" + offset, null, runnable);
    }

    /**
     * All ids travel as one encoded value, so separators are encoded too; for example "1,2"
     * becomes 1%2C2.
     */
    public void getItemsByContentIds(NetComRunnable<List<ResMovie>> runnable, String contentIds) {
        call("GET", "api/content?ids=" + encode(contentIds), null, runnable);
    }

    public void getContentById(NetComRunnable<ResMovie> runnable, String contentId) {
        call("GET", "api/content/" + encode(contentId), null, runnable);
    }

    public void getMenuItems(NetComRunnable<List<ResMenuItem>> runnable) {
        call("GET", "api/menu", null, runnable);
    }

    public void getCurrentlyWatching(NetComRunnable<ResWatchingList> runnable) {
        call("GET", "api/watching", null, runnable);
    }

    /**
     * Pass the previous page's lastEvaluatedKey here; a null key is sent as an empty key= value.
     */
    public void getCurrentlyWatchingByKey(NetComRunnable<ResWatchingList> runnable, String lastEvaluatedKey) {
        call("GET", "api/watching?key=" + encode(lastEvaluatedKey), null, runnable);
    }

    public void getCurrentlyWatchingByTitle(NetComRunnable<ResWatchByTitle> runnable, String title) {
        call("GET", "api/watching/title?title=" + encode(title), null, runnable);
    }

    public void postCurrentlyWatching(NetComRunnable<ResWatching> runnable, ReqWatching reqWatching) {
        call("POST", "api/watching", reqWatching, runnable);
    }

    public void putCurrentlyWatching(NetComRunnable<ResWatching> runnable, ReqWatching reqWatching) {
        call("PUT", "api/watching", reqWatching, runnable);
    }

    public void deleteCurrentlyWatching(NetComRunnable<String> runnable, ReqDeleteWatching reqDeleteWatching) {
        call("DELETE", "api/watching", reqDeleteWatching, runnable);
    }

    public void getGMALiveChannelsSchedule(NetComRunnable<LiveChannelSchedule> runnable) {
        call("GET", "api/schedule", null, runnable);
    }

    /**
     * Used for both query values and path segments. A null value becomes an empty string so the
     * URL still builds, and the catch only runs if UTF-8 were unsupported, which Java rules out.
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * URL, cookie, body and generation are all taken on the calling thread, so a cookie stored or
     * a cancel made after this point has no effect on this call. The Handler is bound to the main
     * looper whichever thread calls.
     */
    private void call(final String method, String path, Object body, final NetComRunnable<?> runnable) {
        final String url = context.getString(R.string.server_url) + path;
        final String cookie = PreferencesUtility.getCookie(context);
        final String json = body != null ? gson.toJson(body) : null;
        final int callGeneration = generation;
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                String text = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // A connect or read timeout throws and ends as code -1.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("Accept", "application/json");
                    if (!TextUtils.isEmpty(cookie)) {
                        connection.setRequestProperty(Defines.COOKIE, cookie);
                    }
                    if (json != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(json.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    // Bodies of 4xx and 5xx replies come from the error stream, because
                    // getInputStream would throw for them. The error stream can be null when there
                    // is no body, and read passes that on as null text.
                    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    text = read(in);
                    runnable.responseCode = code;
                } catch (Exception e) {
                    // Any failure, from a bad URL to a timeout or a broken read, gives -1 and
                    // leaves responseData unset.
                    runnable.responseCode = -1;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Parsed here on the worker thread so that code and data are both in place before
                // the post. Error bodies are parsed into the same type.
                if (runnable.responseCode != -1) {
                    setResponseData(runnable, text);
                }

                // Posted for -1 as well, so every call that is not cancelled gets its callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked against the counter as it stands now on the main thread, so a
                        // cancel that lands while the post is waiting still drops it.
                        if (callGeneration == generation) {
                            runnable.run();
                        }
                    }
                });
            }
        });
    }

    /**
     * Gson gives null for null or empty text, so an empty body means null data. A body of the
     * wrong shape throws and leaves responseData unset unless a String was asked for. The
     * unchecked cast is sound because that branch tests for String.class first.
     */
    @SuppressWarnings("unchecked")
    private <T> void setResponseData(NetComRunnable<T> runnable, String text) {
        try {
            runnable.responseData = gson.fromJson(text, runnable.type);
        } catch (Exception e) {
            // A plain-text reply is kept as it is where a String was asked for.
            if (runnable.type == String.class && !TextUtils.isEmpty(text)) {
                runnable.responseData = (T) text;
            }
        }
    }

    /**
     * Collects the whole body in memory and decodes it as UTF-8, whatever charset the server
     * names; a null stream gives null.
     */
    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Only the first count bytes of each chunk are valid; read returns -1 at the end of the
        // stream.
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
