/*
 * Hosts the Capacitor web view and turns notification intents into page loads inside it. On
 * creation it registers notification channels, adds an ImperiumNative JavaScript bridge and a
 * user-agent marker, asks for the notification permission and fetches the FCM token. Notification
 * extras resolve to an https URL on the game host: either an accepted deep_link or one built from
 * server id, type and topic id. That URL waits in pendingDeepLink until the web view exists, and
 * is loaded from handleNotificationIntent or onResume.
 */
package it.imperium.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final int POST_NOTIFICATIONS_REQ_CODE = 1001;

    /**
     * The URL waiting to load. It is emptied as soon as a load is posted, so each link loads once.
     */
    private String pendingDeepLink = "";
    /**
     * The deep link plus message id of the last handled intent. The same pair arriving again, such
     * as a redelivered intent, is ignored.
     */
    private String lastIntentSignature = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Channels exist before any notification is built, and the bridge is attached before the
        // page can call it. The launch intent is handled last, so a cold start from a notification
        // opens its target.
        super.onCreate(savedInstanceState);
        ImperiumNotificationHelper.ensureChannels(this);
        attachNativeBridge();
        requestPostNotificationPermissionIfNeeded();
        fetchFcmToken();
        handleNotificationIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries a link that could not load earlier because the web view was missing.
        loadPendingDeepLinkIfAny();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest notification intent rather than the launch one.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    private void requestPostNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions allow
        // posting without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                POST_NOTIFICATIONS_REQ_CODE
        );
    }

    private void fetchFcmToken() {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    // A failed or null fetch leaves the stored token as it was.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        return;
                    }

                    String token = task.getResult();
                    // The token must be stored first, because registerWithStoredContext reads it
                    // from preferences and sends nothing without one.
                    PushRegistrationManager.setFcmToken(getApplicationContext(), token);
                    // Prova da subito: se l'utente e' gia' loggato, il device viene associato.
                    PushRegistrationManager.registerWithStoredContext(getApplicationContext());
                });
    }

    private void attachNativeBridge() {
        // getBridge() may be null, so every web view access in this class uses this guarded
        // lookup.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
            return;
        }

        try {
            String currentUa = webView.getSettings().getUserAgentString();
            if (currentUa == null) {
                currentUa = "";
            }
            // The contains check stops the marker from being appended twice, and trim drops the
            // leading space when the original agent was empty.
            if (!currentUa.contains("ImperiumApp/1.0")) {
                webView.getSettings().setUserAgentString((currentUa + " ImperiumApp/1.0").trim());
            }
        } catch (Exception ignore) {
            // best effort
        }

        // Page script sees this as the global ImperiumNative; only methods annotated
        // @JavascriptInterface are callable from it.
        webView.addJavascriptInterface(new ImperiumNativeBridge(), "ImperiumNative");
    }

    private void handleNotificationIntent(Intent intent) {
        String deepLink = resolveDeepLink(intent);
        if (deepLink.isEmpty()) {
            return;
        }

        // The message id lets two pushes pointing to the same page both open it, instead of the
        // second counting as a repeat.
        String messageId = intent != null ? String.valueOf(intent.getStringExtra("google.message_id")) : "";
        String signature = deepLink + "|" + messageId;
        if (signature.equals(lastIntentSignature)) {
            return;
        }

        lastIntentSignature = signature;
        pendingDeepLink = deepLink;
        // Loads at once if the web view is ready; otherwise onResume picks the link up.
        loadPendingDeepLinkIfAny();
    }

    private String resolveDeepLink(Intent intent) {
        // An intent without extras yields an empty link, which handleNotificationIntent ignores.
        if (intent == null || intent.getExtras() == null) {
            return "";
        }

        // An accepted deep_link beats every other extra. One that sanitizeUrl rejects falls back
        // to building a URL from the remaining extras.
        String explicitUrl = sanitizeUrl(getExtraString(intent, "deep_link"));
        if (!explicitUrl.isEmpty()) {
            return ensureAppQueryParam(explicitUrl);
        }

        String serverId = sanitizeServerId(getExtraString(intent, "server_id"));
        if (serverId.isEmpty()) {
            // Without a usable server_id, the server comes from the page currently shown, or it1.
            serverId = fallbackServerIdFromCurrentUrl();
        }

        String type = resolveNotificationType(
                sanitizeType(getExtraString(intent, "type")),
                sanitizeType(getExtraString(intent, "channel_id"))
        );

        String path;
        // Attack and support both open Gathering. For example, type "forum" with post_id "12a3"
        // yields /?pg=Ally&act=OpenTopic&id_topic=123.
        switch (type) {
            case "attack":
            case "support":
                path = "/?pg=Gathering";
                break;
            case "forum":
                String topicId = firstNumericExtra(intent,
                        "post_id",
                        "thread_id",
                        "topic_id",
                        "id_topic");
                if (!topicId.isEmpty()) {
                    path = "/?pg=Ally&act=OpenTopic&id_topic=" + topicId;
                } else {
                    path = "/?pg=Ally&act=Forum";
                }
                break;
            case "message":
                path = "/?pg=Messages";
                break;
            default:
                path = "/?pg=Index&act=ServerSelect";
                break;
        }

        return buildShardUrl(serverId, path);
    }

    /**
     * Free-form type aliases are tried first. If none matches, the channel id decides, and
     * anything left over becomes message, so the result is always attack, support, message or
     * forum.
     */
    private String resolveNotificationType(String type, String channelId) {
        switch (sanitizeType(type)) {
            case "attack":
            case "attack_incoming":
            case "incoming_attack":
            case "attack_alert":
                return "attack";
            case "support":
            case "support_incoming":
            case "incoming_support":
            case "support_alert":
                return "support";
            case "message":
            case "messages":
            case "new_message":
            case "chat":
            case "mail":
                return "message";
            case "forum":
            case "forum_alliance":
            case "ally_forum":
            case "alliance_forum":
            case "forum_post":
                return "forum";
            default:
                break;
        }

        switch (sanitizeType(channelId)) {
            case "attack":
            case "attacks":
            case ImperiumNotificationHelper.CHANNEL_ATTACKS:
                return "attack";
            case "support":
            case "supports":
            case ImperiumNotificationHelper.CHANNEL_SUPPORTS:
                return "support";
            case "forum_alliance":
            case "alliance_forum":
            case "forum":
                return "forum";
            case "messages":
                return "message";
            default:
                return "message";
        }
    }

    private String fallbackServerIdFromCurrentUrl() {
        try {
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView == null || webView.getUrl() == null) {
                return "it1";
            }

            Uri uri = Uri.parse(webView.getUrl());
            String host = uri.getHost();
            if (host == null || host.trim().isEmpty()) {
                return "it1";
            }

            String normalized = host.toLowerCase();
            String[] parts = normalized.split("\\.");
            if (parts.length >= 3 && !"www".equals(parts[0])) {
                return sanitizeServerId(parts[0]);
            }
        } catch (Exception ignore) {
            // best effort
        }

        return "it1";
    }

    private String buildShardUrl(String serverId, String path) {
        String server = sanitizeServerId(serverId);
        if (server.isEmpty()) {
            server = "it1";
        }

        String host = server.contains(".") ? server : (server + ".gamehost.example");
        String normalizedPath = path.startsWith("/") ? path : "/" + path;
        if (normalizedPath.contains("?")) {
            normalizedPath += "&app=1";
        } else {
            normalizedPath += "?app=1";
        }

        return "https://" + host + normalizedPath;
    }

    private String ensureAppQueryParam(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "";
        }

        String candidate = url.trim();
        String lower = candidate.toLowerCase();
        if (lower.contains("?app=1") || lower.contains("&app=1")) {
            return candidate;
        }

        int hashIndex = candidate.indexOf('#');
        String base = candidate;
        String fragment = "";
        if (hashIndex >= 0) {
            base = candidate.substring(0, hashIndex);
            fragment = candidate.substring(hashIndex);
        }

        if (base.contains("?")) {
            return base + "&app=1" + fragment;
        }

        return base + "?app=1" + fragment;
    }

    /**
     * getStringExtra yields null for non-String values, so the raw Bundle value is read as a
     * fallback. For example, an int extra of 7 yields "7".
     */
    private String getExtraString(Intent intent, String key) {
        if (intent == null || key == null || key.trim().isEmpty()) {
            return "";
        }

        String direct = intent.getStringExtra(key);
        if (direct != null && !direct.trim().isEmpty()) {
            return direct;
        }

        try {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(key)) {
                Object raw = extras.get(key);
                return raw != null ? String.valueOf(raw) : "";
            }
        } catch (Exception ignore) {
            // best effort
        }

        return "";
    }

    /**
     * Returns the digits of the first key whose value contains any, so argument order sets
     * priority: post_id before thread_id, and so on.
     */
    private String firstNumericExtra(Intent intent, String... keys) {
        if (keys == null) {
            return "";
        }

        for (String key : keys) {
            String value = sanitizeNumeric(getExtraString(intent, key));
            if (!value.isEmpty()) {
                return value;
            }
        }

        return "";
    }

    /**
     * Clearing the field before posting stops a later onResume from loading the same URL again.
     * post runs loadUrl on the web view's thread.
     */
    private void loadPendingDeepLinkIfAny() {
        if (pendingDeepLink == null || pendingDeepLink.trim().isEmpty()) {
            return;
        }

        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
            return;
        }

        String targetUrl = pendingDeepLink;
        pendingDeepLink = "";
        webView.post(() -> webView.loadUrl(targetUrl));
    }

    private String sanitizeType(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase();
    }

    private String sanitizeNumeric(String value) {
        if (value == null) {
            return "";
        }
        // Keeps only digits, so "12a3" becomes "123" and a value with no digits becomes empty.
        return value.replaceAll("[^0-9]", "");
    }

    private String sanitizeServerId(String value) {
        if (value == null) {
            return "";
        }
        // Only lowercase letters, digits, underscore and hyphen survive. Dots are removed, so a
        // server id can never carry a host name.
        return value.trim().toLowerCase().replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * Accepts only absolute http or https URLs without a backslash whose host passes isAppHost;
     * anything else becomes empty.
     */
    private String sanitizeUrl(String value) {
        if (value == null) {
            return "";
        }

        String clean = value.trim();
        if (!clean.startsWith("https://") && !clean.startsWith("http://")) {
            return "";
        }
        if (clean.indexOf('\\') >= 0) {
            return "";
        }

        Uri uri = Uri.parse(clean);
        if (!isAppHost(uri.getHost())) {
            return "";
        }

        return clean;
    }

    private boolean isAppHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.trim().toLowerCase();
        // The suffix includes the leading dot, so a host such as xgamehost.example is not
        // accepted.
        return h.equals("gamehost.example") || h.endsWith(".gamehost.example");
    }

    /**
     * WebView calls these methods on a background thread, not the main thread; each works through
     * the application context.
     */
    private class ImperiumNativeBridge {
        @JavascriptInterface
        public String getPushContext() {
            return PushRegistrationManager.getPushContextJson(getApplicationContext());
        }

        @JavascriptInterface
        public String getDeviceId() {
            return PushRegistrationManager.getDeviceId(getApplicationContext());
        }

        @JavascriptInterface
        public String getFcmToken() {
            return PushRegistrationManager.getFcmToken(getApplicationContext());
        }

        @JavascriptInterface
        public void registerPush(String payloadJson) {
            try {
                // A null payload counts as an empty object. A missing user_id becomes 0 and a
                // missing server_id becomes empty, both of which registerContext rejects, and
                // malformed JSON is swallowed.
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                int userId = payload.optInt("user_id", 0);
                String serverId = payload.optString("server_id", "");
                PushRegistrationManager.registerContext(getApplicationContext(), userId, serverId);
            } catch (Exception ignore) {
                // best effort
            }
        }

        @JavascriptInterface
        public void unregisterPush(String payloadJson) {
            try {
                // Same parsing as registerPush, so invalid input ends as a silent no-op.
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                int userId = payload.optInt("user_id", 0);
                String serverId = payload.optString("server_id", "");
                PushRegistrationManager.unregisterContext(getApplicationContext(), userId, serverId);
            } catch (Exception ignore) {
                // best effort
            }
        }
    }
}
