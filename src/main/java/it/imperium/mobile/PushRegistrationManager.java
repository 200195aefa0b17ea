/*
 * Keeps push registration state in private shared preferences and reports it to the game server. A
 * random device id is created on first use and kept. The FCM token and the last user and server
 * passed to registerContext are stored, so registerWithStoredContext can register again once a
 * token is known. Register and unregister calls become JSON POSTs on one background thread, and
 * their outcome is only logged.
 */
package it.imperium.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PushRegistrationManager {
    private static final String TAG = "ImperiumPushReg";
    private static final String PREFS = "imperium_push";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_LAST_USER_ID = "last_user_id";
    private static final String KEY_LAST_SERVER_ID = "last_server_id";

    private static final String REGISTER_ENDPOINT = "https://gamehost.example/api/push/register";
    private static final String UNREGISTER_ENDPOINT = "https://gamehost.example/api/push/unregister";

    /**
     * A single worker thread sends POSTs one at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private PushRegistrationManager() {
    }

    /**
     * Generated lazily and saved with apply, so later calls see the same id at once, even before
     * the write reaches disk.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(KEY_DEVICE_ID, "");
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }

        String deviceId = UUID.randomUUID().toString();
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        return deviceId;
    }

    public static String getFcmToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(KEY_FCM_TOKEN, "");
        return value != null ? value : "";
    }

    /**
     * Blank tokens are ignored, so a stored token is never replaced by nothing, and an unchanged
     * token skips the write. Storing the token does not register it; that needs
     * registerWithStoredContext.
     */
    public static void setFcmToken(Context context, String token) {
        String clean = token == null ? "" : token.trim();
        if (clean.isEmpty()) {
            return;
        }

        SharedPreferences prefs = prefs(context);
        String old = prefs.getString(KEY_FCM_TOKEN, "");
        if (clean.equals(old)) {
            return;
        }

        prefs.edit().putString(KEY_FCM_TOKEN, clean).apply();
    }

    /**
     * fcm_token may be empty until a fetch succeeds; a device id is created here if none exists
     * yet.
     */
    public static String getPushContextJson(Context context) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("device_id", getDeviceId(context));
            obj.put("fcm_token", getFcmToken(context));
            obj.put("platform", "android");
            return obj.toString();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to build push context json", ex);
            return "{}";
        }
    }

    /**
     * The context is saved before the request, so a context given before any token exists is
     * replayed later by registerWithStoredContext. For example, (5, " IT1 ") stores it1, while
     * userId 0 or a server that normalizes to empty changes nothing.
     */
    public static void registerContext(Context context, int userId, String serverId) {
        String cleanServer = normalizeServerId(serverId);
        if (userId <= 0 || cleanServer.isEmpty()) {
            return;
        }

        SharedPreferences prefs = prefs(context);
        prefs.edit()
                .putInt(KEY_LAST_USER_ID, userId)
                .putString(KEY_LAST_SERVER_ID, cleanServer)
                .apply();

        registerNow(context, userId, cleanServer);
    }

    public static void registerWithStoredContext(Context context) {
        SharedPreferences prefs = prefs(context);
        int userId = prefs.getInt(KEY_LAST_USER_ID, 0);
        String serverId = prefs.getString(KEY_LAST_SERVER_ID, "");
        serverId = normalizeServerId(serverId);

        if (userId <= 0 || serverId.isEmpty()) {
            return;
        }

        registerNow(context, userId, serverId);
    }

    /**
     * The stored user and server are kept, so a later registerWithStoredContext registers them
     * again. No token is needed to unregister.
     */
    public static void unregisterContext(Context context, int userId, String serverId) {
        String cleanServer = normalizeServerId(serverId);
        if (userId <= 0 || cleanServer.isEmpty()) {
            return;
        }

        String deviceId = getDeviceId(context);

        JSONObject payload = new JSONObject();
        try {
            payload.put("user_id", userId);
            payload.put("server_id", cleanServer);
            payload.put("device_id", deviceId);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to create unregister payload", ex);
            return;
        }

        postJsonAsync(UNREGISTER_ENDPOINT, payload);
    }

    /**
     * With no stored token nothing is sent, and the saved context waits for setFcmToken followed
     * by registerWithStoredContext.
     */
    private static void registerNow(Context context, int userId, String serverId) {
        String token = getFcmToken(context);
        if (token.isEmpty()) {
            return;
        }

        String deviceId = getDeviceId(context);

        JSONObject payload = new JSONObject();
        try {
            payload.put("user_id", userId);
            payload.put("server_id", serverId);
            payload.put("device_id", deviceId);
            payload.put("fcm_token", token);
            payload.put("platform", "android");
        } catch (Exception ex) {
            Log.e(TAG, "Unable to create register payload", ex);
            return;
        }

        postJsonAsync(REGISTER_ENDPOINT, payload);
    }

    /**
     * Returns immediately and runs the request on EXECUTOR. Connect and read timeouts of 10 s
     * bound each request, and the response code or exception is only logged, with no retry.
     */
    private static void postJsonAsync(String endpoint, JSONObject payload) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(endpoint);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }

                int code = conn.getResponseCode();
                Log.d(TAG, "Push register HTTP code: " + code);
            } catch (Exception ex) {
                Log.e(TAG, "Push register request failed", ex);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Applies the same filter as MainActivity.sanitizeServerId, so the ids stored here match the
     * ids used to build page URLs.
     */
    private static String normalizeServerId(String serverId) {
        if (serverId == null) {
            return "";
        }
        return serverId.trim().toLowerCase().replaceAll("[^a-z0-9_-]", "");
    }
}
