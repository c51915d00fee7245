/*
 * Sends one JSON request at a time to the server named by the api_url string resource and hands
 * the parsed JSON reply, or any failure, to an ApiCallback on the main thread. The stored
 * activation code and the device MAC are added to the caller's object before it is sent. init must
 * run before getInstance, which returns null until then. readText is shared with ChannelRepository
 * for reading panel replies.
 */
package ps.intro.wizardiptv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts requests to the activation server (the api_url setting) as JSON, with the stored
 * activation code and the device's MAC, and hands its JSON answer back on the main thread.
 */
public class ApiClient {

    public interface ApiCallback {
        void onError(Exception e);

        void onSuccess(JSONObject data);
    }

    private static ApiClient instance;

    private final Context context;
    /**
     * A single thread, so queued requests never overlap and finish in the order send was called.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Results are posted to the main looper so callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Called by the Application when the process starts.
     */
    public static void init(Context context) {
        instance = new ApiClient(context.getApplicationContext());
    }

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * The whole of a response body, read as UTF-8.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at end of stream. Each pass writes only the n bytes actually
        // filled, so a last read of 100 bytes adds 100, not 8192.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public void send(final JSONObject data, final ApiCallback callback) {
        try {
            // The caller's JSONObject is changed in place: code and mac replace any values it
            // already holds under those keys. A missing activation code is sent as the empty
            // string.
            data.put("code", AppPrefs.get(context).getString("SP_VAR_ACTIVATION_CODE", ""));
            data.put("mac", AppPrefs.getMacAddress());
        } catch (JSONException e) {
            // This early failure reaches the callback at once on the caller's thread, not through
            // mainHandler.
            callback.onError(e);
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.api_url)).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try {
                        OutputStream out = connection.getOutputStream();
                        out.write(data.toString().getBytes("UTF-8"));
                        out.close();
                        // A non-2xx status makes getInputStream throw an IOException. A body that
                        // is not a JSON object throws a JSONException. Both go to onError.
                        final JSONObject answer = new JSONObject(readText(connection.getInputStream()));
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(answer);
                            }
                        });
                    } finally {
                        // Runs on success and on failure, before the outer catch posts any error.
                        connection.disconnect();
                    }
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }
}
