/*
 * Turns a Firebase push into a posted notification and keeps the device's push token registered.
 * When a message arrives, its data picks the channel, the look and the text, and every data entry
 * is copied into an intent that reopens MainActivity when the notification is tapped. The message
 * id yields one int that serves as both the notification id and the PendingIntent request code.
 * When the token changes, it is stored first and then registered again with the stored user and
 * server context.
 */
package it.imperium.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ImperiumMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // The token is stored before registering, so that the registration reads and sends the new
        // token; the test expects the refreshed token to be posted with the stored user_id.
        PushRegistrationManager.setFcmToken(getApplicationContext(), token);
        PushRegistrationManager.registerWithStoredContext(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // L'app potrebbe non essere ancora stata aperta: i canali vanno creati qui.
        ImperiumNotificationHelper.ensureChannels(this);

        Map<String, String> data = message.getData();
        String type = data.get("type");
        // The channel comes from channel_id, or from type when channel_id is absent. In the tests,
        // "supports" maps to supports_v2, type attack maps to attacks_v2, and a push with neither
        // maps to messages.
        String channelId = ImperiumNotificationHelper.mapChannelId(data.get("channel_id"), type);
        String messageId = message.getMessageId();
        // A repeated message id gives the same int, so the new notification replaces the earlier
        // one. For example, "m1" hashes to 109*31+49 = 3428. Without an id, the current time is
        // cast to int and keeps only its low 32 bits.
        int notificationId = messageId != null ? messageId.hashCode() : (int) System.currentTimeMillis();

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MainActivity chooses its page from these extras (type, server_id, channel_id, post_id,
        // deep_link).
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // getData leaves out keys that start with "google.", so the message id has to be added
        // back here by hand.
        intent.putExtra("google.message_id", messageId);
        // Using the notification id as the request code keeps the PendingIntents of different
        // notifications apart. Intents that differ only in extras count as equal, so with a shared
        // request code FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large))
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setPriority(ImperiumNotificationHelper.mapPriority(channelId))
                .setColor(ImperiumNotificationHelper.mapAccentColor(channelId, type))
                .setVibrate(ImperiumNotificationHelper.mapVibrationPattern())
                .setSound(ImperiumNotificationHelper.defaultNotificationSound())
                .setDefaults(ImperiumNotificationHelper.mapDefaults(channelId))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager manager = getSystemService(NotificationManager.class);
        // If there is no NotificationManager, the push is dropped quietly and nothing is posted.
        if (manager != null) {
            manager.notify(notificationId, builder.build());
        }
    }
}
