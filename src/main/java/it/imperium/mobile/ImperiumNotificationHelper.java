/*
 * Creates the app's four notification channels on Android O and later, and maps the loosely
 * formatted channel and type values of an incoming push onto those channel ids, builder
 * priorities, accent colours and pre-O default flags. Every mapper trims and lower-cases its
 * inputs first, so null or blank values fall through to the message channel or the default colour.
 * ensureChannels must run before anything is posted to these ids. mapChannelId only ever returns
 * ids that ensureChannels registers, so renaming a constant changes both sides together.
 */
package it.imperium.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public final class ImperiumNotificationHelper {
    /**
     * Channel ids are persistent keys on the device. Once a channel exists, the system fixes its
     * importance, sound and vibration, so changing those settings here only takes effect under a
     * new id.
     */
    public static final String CHANNEL_ATTACKS = "attacks_v2";
    public static final String CHANNEL_SUPPORTS = "supports_v2";
    public static final String CHANNEL_MESSAGES = "messages";
    public static final String CHANNEL_FORUM = "forum_alliance";

    /**
     * Parsed once at class load. COLOR_ATTACK and COLOR_SUPPORT serve both as channel light
     * colours and as mapAccentColor results, while COLOR_DEFAULT is only the accent fallback.
     */
    public static final int COLOR_ATTACK = Color.parseColor("#D32F2F");
    public static final int COLOR_SUPPORT = Color.parseColor("#1976D2");
    public static final int COLOR_DEFAULT = Color.parseColor("#7B4F1F");

    private ImperiumNotificationHelper() {
    }

    /**
     * Calling this on every launch re-submits the same ids, which the system treats as an update
     * of name and description rather than as new channels.
     */
    public static void ensureChannels(Context context) {
        // Channels do not exist before API 26. On those versions, mapDefaults supplies sound and
        // vibration per notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With no NotificationManager service, the method returns without creating anything.
        if (manager == null) {
            return;
        }

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // One pattern array is shared by all four channels.
        long[] vibration = mapVibrationPattern();

        // Attacks and supports use IMPORTANCE_HIGH so they can show as heads-up alerts. Messages
        // and forum use IMPORTANCE_DEFAULT and get no light settings.
        NotificationChannel attacks = new NotificationChannel(
                CHANNEL_ATTACKS,
                "Attacchi",
                NotificationManager.IMPORTANCE_HIGH
        );
        attacks.setDescription("Notifiche attacchi in arrivo");
        attacks.enableLights(true);
        attacks.setLightColor(COLOR_ATTACK);
        attacks.enableVibration(true);
        attacks.setVibrationPattern(vibration);
        attacks.setSound(defaultSound, audioAttributes);

        NotificationChannel supports = new NotificationChannel(
                CHANNEL_SUPPORTS,
                "Supporti",
                NotificationManager.IMPORTANCE_HIGH
        );
        supports.setDescription("Notifiche supporti in arrivo");
        supports.enableLights(true);
        supports.setLightColor(COLOR_SUPPORT);
        supports.enableVibration(true);
        supports.setVibrationPattern(vibration);
        supports.setSound(defaultSound, audioAttributes);

        NotificationChannel messages = new NotificationChannel(
                CHANNEL_MESSAGES,
                "Messaggi",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        messages.setDescription("Nuovi messaggi ricevuti");
        messages.enableVibration(true);
        messages.setVibrationPattern(vibration);
        messages.setSound(defaultSound, audioAttributes);

        NotificationChannel forum = new NotificationChannel(
                CHANNEL_FORUM,
                "Forum Alleanza",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        forum.setDescription("Nuovi post nel forum alleanza");
        forum.enableVibration(true);
        forum.setVibrationPattern(vibration);
        forum.setSound(defaultSound, audioAttributes);

        manager.createNotificationChannel(attacks);
        manager.createNotificationChannel(supports);
        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(forum);
    }

    /**
     * The incoming channel wins over type: any non-blank channel decides alone, and unknown
     * channel text lands on messages rather than falling back to type. Examples: (" Forum ",
     * "attack") gives CHANNEL_FORUM, (null, "ATTACK ") gives CHANNEL_ATTACKS, and ("xyz",
     * "attack") gives CHANNEL_MESSAGES.
     */
    public static String mapChannelId(String incomingChannel, String type) {
        String channel = sanitize(incomingChannel);
        if (!channel.isEmpty()) {
            switch (channel) {
                case "attack":
                case "attacks":
                // Labels on the constants let an id that was already mapped return itself; switch
                // labels need compile-time constants, which these are.
                case CHANNEL_ATTACKS:
                    return CHANNEL_ATTACKS;
                case "support":
                case "supports":
                case CHANNEL_SUPPORTS:
                    return CHANNEL_SUPPORTS;
                case "forum":
                case "forum_alliance":
                case "alliance_forum":
                    return CHANNEL_FORUM;
                case "message":
                case "messages":
                default:
                    return CHANNEL_MESSAGES;
            }
        }

        // Type only matches singular words, so "attacks" given as a type ends on messages.
        String notificationType = sanitize(type);
        switch (notificationType) {
            case "attack":
                return CHANNEL_ATTACKS;
            case "support":
                return CHANNEL_SUPPORTS;
            case "forum":
                return CHANNEL_FORUM;
            case "message":
            default:
                return CHANNEL_MESSAGES;
        }
    }

    /**
     * Priority only matters before API 26, where it stands in for channel importance; attacks and
     * supports mirror their IMPORTANCE_HIGH here.
     */
    public static int mapPriority(String channelId) {
        if (CHANNEL_ATTACKS.equals(channelId) || CHANNEL_SUPPORTS.equals(channelId)) {
            return NotificationCompat.PRIORITY_HIGH;
        }
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    /**
     * Unlike mapChannelId, a channel that is not an attack or support value does not end the
     * search, and type is still checked. So ("attacks", "support") returns COLOR_SUPPORT, because
     * the plural is not matched here, and ("forum", null) returns COLOR_DEFAULT.
     */
    public static int mapAccentColor(String incomingChannel, String type) {
        String channel = sanitize(incomingChannel);
        if ("support".equals(channel) || CHANNEL_SUPPORTS.equals(channel)) {
            return COLOR_SUPPORT;
        }
        if ("attack".equals(channel) || CHANNEL_ATTACKS.equals(channel)) {
            return COLOR_ATTACK;
        }

        String notificationType = sanitize(type);
        if ("support".equals(notificationType)) {
            return COLOR_SUPPORT;
        }
        if ("attack".equals(notificationType)) {
            return COLOR_ATTACK;
        }

        return COLOR_DEFAULT;
    }

    /**
     * Returns a new array on each call, so callers can't alter each other's copy. The values read
     * as off and on durations: start at once, vibrate 250 ms, pause 150 ms, vibrate 250 ms.
     */
    public static long[] mapVibrationPattern() {
        return new long[]{0, 250, 150, 250};
    }

    /**
     * The same system default sound that ensureChannels gives every channel.
     */
    public static Uri defaultNotificationSound() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Before API 26, attacks and supports get lights, vibration and sound, and every other id gets
     * vibration and sound without lights, matching the channel setup.
     */
    public static int mapDefaults(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Per i canali Android O+ il suono/vibrazione sono gia' definiti nel canale.
            return 0;
        }

        if (CHANNEL_ATTACKS.equals(channelId) || CHANNEL_SUPPORTS.equals(channelId)) {
            return NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND;
        }

        return NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_SOUND;
    }

    /**
     * Null becomes empty so callers can switch on the result, since a switch on a null String
     * throws.
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase();
    }
}
