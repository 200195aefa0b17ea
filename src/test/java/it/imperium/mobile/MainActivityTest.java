/*
 * Robolectric tests for MainActivity: its start URL and WebView setup, its notification channels
 * and permission request, and its token registration. They also cover how push extras choose the
 * page to open, and the "ImperiumNative" JavaScript bridge. The static helpers launch an activity,
 * build push intents, read the last loaded URL and call bridge methods by reflection, and
 * ImperiumMessagingServiceTest reuses them. Tests that post to the game server run inside a
 * LoopbackGameServer and read each request from it.
 */
package it.imperium.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A device has a WebView provider; Robolectric has none, and Capacitor reads its version. */
    @Before
    public void installWebView() {
        // Only the package name and version string are filled in, because that is all Capacitor
        // reads.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() drives the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling the main looper runs the work posted during startup, such as page loads and token
        // callbacks, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Arguments alternate key, value, key, value. For example, push("type", "attack") gives one
     * extra, type=attack. An odd count throws on the last key.
     */
    static Intent push(String... keysAndValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    static String loadedUrl(ActivityController<MainActivity> controller) {
        return shadowOf(webView(controller)).getLastLoadedUrl();
    }

    /**
     * The interface object is only an Object here, so methods are looked up by name. Only methods
     * with no parameters or a single String parameter can be reached.
     */
    private static String callNative(ActivityController<MainActivity> controller, String name, String... args) throws Exception {
        Object bridge = shadowOf(webView(controller)).getJavascriptInterface("ImperiumNative");
        Method method = bridge.getClass().getMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        method.setAccessible(true);
        return (String) method.invoke(bridge, (Object[]) args);
    }

    @Test
    public void startOpensGameSiteWithNativeBridge() {
        // The second pass checks that a fresh activity, started after the first is destroyed, gets
        // the same URL, user agent suffix and bridge.
        for (int start = 1; start <= 2; start++) {
            ActivityController<MainActivity> controller = launch(null);
            assertEquals("https://gamehost.example/?app=1", loadedUrl(controller));
            assertTrue(webView(controller).getSettings().getUserAgentString().endsWith(" ImperiumApp/1.0"));
            assertNotNull(shadowOf(webView(controller)).getJavascriptInterface("ImperiumNative"));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startCreatesNotificationChannels() {
        launch(null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // All four channels must share this vibration pattern and the default sound.
        long[] vibration = {0, 250, 150, 250};
        String[] ids = {"attacks_v2", "supports_v2", "messages", "forum_alliance"};
        int[] importance = {NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH,
                NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT};
        for (int i = 0; i < ids.length; i++) {
            NotificationChannel channel = manager.getNotificationChannel(ids[i]);
            assertEquals(importance[i], channel.getImportance());
            // Lights are on only for the first two ids (attacks and supports), which are also the
            // high-importance ones.
            assertEquals(i < 2, channel.shouldShowLights());
            assertArrayEquals(vibration, channel.getVibrationPattern());
            assertEquals(ImperiumNotificationHelper.defaultNotificationSound(), channel.getSound());
        }
        assertEquals(ImperiumNotificationHelper.COLOR_ATTACK, manager.getNotificationChannel("attacks_v2").getLightColor());
        assertEquals(ImperiumNotificationHelper.COLOR_SUPPORT, manager.getNotificationChannel("supports_v2").getLightColor());
    }

    @Test
    public void notificationPermissionIsRequestedOnlyWhenMissing() {
        // With the permission not yet granted, the first launch must ask for POST_NOTIFICATIONS.
        MainActivity first = launch(null).get();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(first).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, a new launch asks for nothing.
        assertNull(shadowOf(launch(null).get()).getLastRequestedPermission());
    }

    @Test
    public void startStoresTokenAndRegistersStoredUser() throws Exception {
        try (LoopbackGameServer server = new LoopbackGameServer()) {
            // Stored before any token exists: nothing can be sent yet.
            PushRegistrationManager.registerContext(app, 7, "it3");
            launch(null);
            // The Task is already complete, so getResult returns the token without waiting.
            String token = FirebaseMessaging.getInstance().getToken().getResult();
            assertEquals(token, PushRegistrationManager.getFcmToken(app));

            JSONObject sent = server.next("/api/push/register");
            assertEquals(7, sent.getInt("user_id"));
            assertEquals("it3", sent.getString("server_id"));
            assertEquals(token, sent.getString("fcm_token"));
        }
    }

    @Test
    public void notificationExtrasOpenTheirPage() {
        ActivityController<MainActivity> controller = launch(push("type", "attack", "server_id", "it3"));
        assertEquals("https://it3.gamehost.example/?pg=Gathering&app=1", loadedUrl(controller));

        // The page is swapped for about:blank so that the test can tell whether the next intent
        // loads anything.
        webView(controller).loadUrl("about:blank");
        controller.newIntent(push("type", "attack", "server_id", "it3"));
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the same extras a second time leaves the page unchanged.
        assertEquals("same intent loads once", "about:blank", loadedUrl(controller));

        // In each row, the expected URL comes first, followed by the extras as key/value pairs.
        String[][] cases = {
                {"https://it2.gamehost.example/?pg=Ally&act=OpenTopic&id_topic=55&app=1", "channel_id", "forum", "server_id", "it2", "post_id", "55"},
                {"https://it1.gamehost.example/?pg=Reports&app=1#top", "deep_link", "https://it1.gamehost.example/?pg=Reports#top", "type", "attack"},
                {"https://it4.gamehost.example/?pg=Messages&app=1", "deep_link", "https://evil.example/?pg=Reports", "type", "message", "server_id", "it4"},
                {"https://it4.gamehost.example/?pg=Gathering&app=1", "deep_link", "javascript:alert(1)//gamehost.example", "type", "support"},
                {"https://it2.gamehost.example/?pg=Gathering&app=1", "channel_id", "support", "server_id", "it2"},
                {"https://it2.gamehost.example/?pg=Ally&act=Forum&app=1", "channel_id", "alliance_forum", "server_id", "it2"},
        };
        for (String[] c : cases) {
            // The expected URL is dropped, so only the extras go into the intent.
            controller.newIntent(push(Arrays.copyOfRange(c, 1, c.length)));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], loadedUrl(controller));
        }
    }

    @Test
    public void nativeBridgeReadsPushContext() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        String deviceId = callNative(controller, "getDeviceId");
        // Two calls return the same device id.
        assertEquals(deviceId, callNative(controller, "getDeviceId"));
        String token = callNative(controller, "getFcmToken");
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);

        JSONObject context = new JSONObject(callNative(controller, "getPushContext"));
        assertEquals(deviceId, context.getString("device_id"));
        assertEquals(token, context.getString("fcm_token"));
        assertEquals("android", context.getString("platform"));
    }

    @Test
    public void registerPushPostsDeviceToGameServer() throws Exception {
        try (LoopbackGameServer server = new LoopbackGameServer()) {
            ActivityController<MainActivity> controller = launch(null);
            // The first two calls (user_id 0, and a blank server_id) must post nothing, because
            // the first request the server receives is expected to carry user 12. IT3 is sent
            // lowercased as it3.
            callNative(controller, "registerPush", "{\"user_id\":0,\"server_id\":\"it3\"}");
            callNative(controller, "registerPush", "{\"user_id\":12,\"server_id\":\" \"}");
            callNative(controller, "registerPush", "{\"user_id\":12,\"server_id\":\"IT3\"}");

            JSONObject sent = server.next("/api/push/register");
            assertEquals(12, sent.getInt("user_id"));
            assertEquals("it3", sent.getString("server_id"));
            assertEquals(callNative(controller, "getDeviceId"), sent.getString("device_id"));
            assertEquals(callNative(controller, "getFcmToken"), sent.getString("fcm_token"));
            assertEquals("android", sent.getString("platform"));
        }
    }

    @Test
    public void unregisterPushPostsToGameServer() throws Exception {
        try (LoopbackGameServer server = new LoopbackGameServer()) {
            ActivityController<MainActivity> controller = launch(null);
            callNative(controller, "unregisterPush", "{\"user_id\":12,\"server_id\":\"it3\"}");

            JSONObject sent = server.next("/api/push/unregister");
            assertEquals(12, sent.getInt("user_id"));
            assertEquals("it3", sent.getString("server_id"));
            assertEquals(callNative(controller, "getDeviceId"), sent.getString("device_id"));
            // Unregistering identifies the device by its user, server and device id, and sends no
            // token.
            assertFalse(sent.has("fcm_token"));
        }
    }
}
