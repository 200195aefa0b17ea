/*
 * Robolectric tests that play Google Play services: they create the service and call its callbacks
 * directly. For each push, the tests check the notification's channel, priority, accent colour,
 * large icon and text. They then launch the saved content intent and check the URL that
 * MainActivity loads. The token test runs against a loopback game server and checks that a
 * refreshed token is posted again with the stored user.
 */
package it.imperium.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImperiumMessagingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The service is built once per test instance, and every deliver call reuses it.
     */
    private final ImperiumMessagingService service = Robolectric.setupService(ImperiumMessagingService.class);

    @Before
    public void installWebView() {
        // Tapping a notification launches MainActivity, and Capacitor reads the WebView version
        // there, so the same WebView package setup is needed here.
        new MainActivityTest().installWebView();
    }

    /** Plays Google Play services delivering a push. */
    private Notification deliver(String... keysAndValues) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Clearing the notifications first means the next check sees only the one this delivery
        // posted.
        manager.cancelAll();
        // The pairs become a Bundle through push(...), shaped like a delivered push:
        // google.message_id is the message id and the other strings are data.
        service.onMessageReceived(new RemoteMessage(MainActivityTest.push(keysAndValues).getExtras()));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void attackPushPostsNotificationThatOpensItsPage() {
        // Type attack with no channel_id leads to attacks_v2, high priority and the attack colour.
        Notification notification = deliver("google.message_id", "m1", "type", "attack", "server_id", "it3",
                "title", "Attacco", "body", "Truppe in arrivo");
        assertEquals("attacks_v2", notification.getChannelId());
        assertEquals(NotificationCompat.PRIORITY_HIGH, notification.priority);
        assertEquals(ImperiumNotificationHelper.COLOR_ATTACK, notification.color);
        assertNotNull(notification.getLargeIcon());
        assertEquals("Attacco", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Truppe in arrivo", notification.extras.getString(Notification.EXTRA_TEXT));

        // The saved intent still holds the push extras, so server_id it3 with type attack opens
        // the Gathering page on the it3 host.
        assertEquals("https://it3.gamehost.example/?pg=Gathering&app=1",
                MainActivityTest.loadedUrl(MainActivityTest.launch(shadowOf(notification.contentIntent).getSavedIntent())));
    }

    @Test
    public void pushLandsOnItsChannel() {
        // A short channel name with no type is mapped to its versioned channel: "supports" becomes
        // supports_v2 and "forum" becomes forum_alliance.
        Notification support = deliver("google.message_id", "m2", "channel_id", "supports", "title", "Supporto");
        assertEquals("supports_v2", support.getChannelId());
        assertEquals(ImperiumNotificationHelper.COLOR_SUPPORT, support.color);
        assertEquals("forum_alliance", deliver("google.message_id", "m3", "channel_id", "forum", "post_id", "9").getChannelId());
        // With neither channel_id nor type, the push falls to the messages channel and the default
        // colour.
        Notification message = deliver("google.message_id", "m4", "title", "Nuovo messaggio");
        assertEquals("messages", message.getChannelId());
        assertEquals(ImperiumNotificationHelper.COLOR_DEFAULT, message.color);

        // An already versioned id, attacks_v2, is kept as is. It also opens Gathering even though
        // the data has no type.
        Notification attack = deliver("google.message_id", "m5", "channel_id", "attacks_v2", "server_id", "it3");
        assertEquals("attacks_v2", attack.getChannelId());
        assertEquals(NotificationCompat.PRIORITY_HIGH, attack.priority);
        assertEquals("https://it3.gamehost.example/?pg=Gathering&app=1",
                MainActivityTest.loadedUrl(MainActivityTest.launch(shadowOf(attack.contentIntent).getSavedIntent())));
    }

    @Test
    public void newTokenIsStoredAndRegisteredForStoredUser() throws Exception {
        try (LoopbackGameServer server = new LoopbackGameServer()) {
            // The token is kept even though no user or server context has been stored yet.
            service.onNewToken("token-before-login");
            assertEquals("token-before-login", PushRegistrationManager.getFcmToken(app));
            // Storing the context for user 5 on it2 posts the token that was stored earlier.
            PushRegistrationManager.registerContext(app, 5, "it2");
            assertEquals("token-before-login", server.next("/api/push/register").getString("fcm_token"));

            // A refresh alone is enough to post again: it sends the new token with the stored user
            // 5.
            service.onNewToken("token-refreshed");
            JSONObject sent = server.next("/api/push/register");
            assertEquals("token-refreshed", sent.getString("fcm_token"));
            assertEquals(5, sent.getInt("user_id"));
        }
    }
}
