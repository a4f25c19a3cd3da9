/*
 * Creates the app's notification channels and builds its notifications. One channel is for
 * messages, with sound, vibration and lights; the other is for sync, with badges off. Both public
 * builders call ensureChannels first, so the channels exist before anything is posted.
 * buildSyncNotification makes the ongoing notice that MessagePollService passes to
 * startForeground. showNewMessage posts one notification per conversation that opens that chat on
 * top of the inbox, and also plays the default sound URI through a Ringtone.
 */
package com.ralvatia.fbunified;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class NotificationHelper {
    /**
     * An app cannot change a channel's sound or importance after creating it, so changing those
     * settings in ensureChannels needs a new id.
     */
    public static final String CHANNEL_MESSAGES = "fb_new_messages_v2";
    public static final String CHANNEL_SYNC = "fb_sync_status";

    public static void ensureChannels(Context ctx) {
        // Channels exist only from Android O. Below that, sound comes from the Builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Each channel is created only when absent, so calling this before every notification does
        // no extra work once both exist.
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            NotificationChannel msgChannel = new NotificationChannel(CHANNEL_MESSAGES, "New Facebook Messages", NotificationManager.IMPORTANCE_HIGH);
            msgChannel.setDescription("Notifications with sound when customers send new messages");
            msgChannel.enableVibration(true);
            msgChannel.enableLights(true);
            // From O on, the channel's sound and audio attributes decide what plays, not the
            // Builder.
            msgChannel.setSound(soundUri, audioAttr);
            nm.createNotificationChannel(msgChannel);
        }
        if (nm.getNotificationChannel(CHANNEL_SYNC) == null) {
            NotificationChannel syncChannel = new NotificationChannel(CHANNEL_SYNC, "Live Message Sync", NotificationManager.IMPORTANCE_MIN);
            syncChannel.setDescription("Keeps unified Facebook inbox synced for incoming messages");
            syncChannel.setShowBadge(false);
            nm.createNotificationChannel(syncChannel);
        }
    }

    public static Notification buildSyncNotification(Context ctx) {
        ensureChannels(ctx);
        Intent open = new Intent(ctx, InboxActivity.class);
        // Request code 0 with the same intent makes every call reuse one PendingIntent that opens
        // the inbox.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Only the O+ constructor takes a channel id; the older one is used below O.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, CHANNEL_SYNC) : new Notification.Builder(ctx);
        return b.setContentTitle("FB Unified Inbox")
                .setContentText("Listening for new Facebook Page messages")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    public static void showNewMessage(Context ctx, int convId, String senderName, String pageName, String badgeColor, String preview) {
        ensureChannels(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        PendingIntent pi;
        // Ids above 0 get a link to the chat. An id of 0 or below just opens the inbox.
        if (convId > 0) {
            // Open the chat with the inbox on the back stack
            Intent inboxIntent = new Intent(ctx, InboxActivity.class);
            Intent chatIntent = new Intent(ctx, ChatActivity.class);
            chatIntent.putExtra("conversation_id", convId);
            chatIntent.putExtra("sender_name", senderName);
            chatIntent.putExtra("page_name", pageName);
            chatIntent.putExtra("badge_color", badgeColor);
            chatIntent.putExtra("status", "open");
            TaskStackBuilder stack = TaskStackBuilder.create(ctx);
            stack.addNextIntent(inboxIntent);
            stack.addNextIntent(chatIntent);
            // Using convId as the request code gives each conversation its own PendingIntent, so
            // one chat's extras are not replaced by another's.
            pi = stack.getPendingIntent(convId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent open = new Intent(ctx, InboxActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // All fallback notifications share request code 999 and so one PendingIntent.
            pi = PendingIntent.getActivity(ctx, 999, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_MESSAGES)
                : new Notification.Builder(ctx);
        // The title joins sender and page with a bullet, for example "Customer • Page". An empty
        // or null preview becomes "New message received".
        b.setContentTitle(senderName + " \u2022 " + pageName)
                .setContentText((preview != null && !preview.isEmpty()) ? preview : "New message received")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pi);
        // Below O there is no channel to carry the sound, so it goes on the Builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && soundUri != null) {
            b.setSound(soundUri);
        }
        // convId + 1000 gives one slot per conversation, so a newer message replaces the older
        // one. Conversation 42 posts as 1042, and every convId 0 case shares 1000.
        nm.notify(convId + 1000, b.build());
        // The sound is also played directly through a Ringtone. Any failure there is swallowed, so
        // the notification already posted stays.
        if (soundUri != null) {
            try {
                Ringtone r = RingtoneManager.getRingtone(ctx.getApplicationContext(), soundUri);
                if (r != null) {
                    r.play();
                }
            } catch (Exception e) {
            }
        }
    }
}
