/*
 * Exercises the push service under Robolectric against the test server from the base class, after
 * signing in. A data push for conversation 7 is expected to post notification 1007 and send one
 * new-message broadcast limited to the app's package. A repeated message_id is expected to do
 * neither. A push for the chat that is open is expected to reload its list instead of notifying. A
 * new device token is expected to reach the session and the server.
 */
package com.ralvatia.fbunified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushMessagingServiceTest extends AppTestBase {

    private PushMessagingService service() {
        // Each call builds and creates a fresh service instance.
        return Robolectric.buildService(PushMessagingService.class).create().get();
    }

    private static RemoteMessage push(String key, int convId) {
        // The key is used both in the FCM message id and as the message_id data field, so sending
        // the same key twice simulates a repeated delivery.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("fcm-" + key)
                .addData("message_id", key).addData("conversation_id", String.valueOf(convId))
                .addData("sender_name", "Rafi Begum").addData("page_name", "Glow Beauty")
                .addData("badge_color", "#1877F2").addData("preview", "Is it available?").build();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Counts only broadcasts with the new-message action, this conversation_id and the app's own
     * package. A missing extra reads as -1 and never matches. The shadow keeps every broadcast
     * sent, so the count is cumulative within a test.
     */
    private int broadcastsFor(int convId) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.beautyflare.app.ACTION_NEW_MESSAGE".equals(i.getAction()) && i.getIntExtra("conversation_id", -1) == convId
                    && app.getPackageName().equals(i.getPackage())) n++;
        }
        return n;
    }

    @Test
    public void dataMessageNotifiesOnceAndBroadcasts() throws Exception {
        signIn();
        PushMessagingService svc = service();
        svc.onMessageReceived(push("m1", 7));
        assertNotNull(notifications().getNotification(1007));
        assertEquals(1, broadcastsFor(7));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // The same message_id m1 again should post nothing, and the broadcast count should stay at
        // 1.
        svc.onMessageReceived(push("m1", 7));
        assertNull(notifications().getNotification(1007));
        assertEquals(1, broadcastsFor(7));

        // A new id in the same conversation notifies again and raises the count to 2.
        svc.onMessageReceived(push("m2", 7));
        assertNotNull(notifications().getNotification(1007));
        assertEquals(2, broadcastsFor(7));
    }

    @Test
    public void openChatReloadsWithoutNotification() throws Exception {
        signIn();
        Intent i = new Intent(app, ChatActivity.class).putExtra("conversation_id", 7);
        // setup() drives the activity through its lifecycle for conversation 7, so it is the chat
        // on screen when the push arrives.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        ListView lv = chat.findViewById(R.id.listMessages);
        waitFor("thread", () -> lv.getAdapter().getCount() > 0);
        // A baseline, so the reload check expects exactly one more row.
        int before = lv.getAdapter().getCount();
        JSONObject body = new JSONObject().put("conversation_id", 7).put("message_text", "Sent from the web inbox");
        // The reply goes straight to the server, so the open list can only show it after a reload.
        assertTrue(ApiClient.post(server.baseUrl(), "/api/reply.php", body, token()).json.optBoolean("ok"));

        service().onMessageReceived(push("m3", 7));
        assertNull(notifications().getNotification(1007));
        waitFor("reload", () -> lv.getAdapter().getCount() == before + 1);
    }

    @Test
    public void newTokenIsSavedAndSentToServer() throws Exception {
        // Sets push_enabled in the server data before sign-in, since the test later waits for the
        // session to report push as configured.
        editData(d -> d.put("push_enabled", true));
        SessionStore session = signIn();
        service().onNewToken("device-token-1");
        assertEquals("device-token-1", session.getFcmToken());
        waitFor("server stored token", () -> {
            // Reads the first user's stored token. A missing key throws, which counts as not
            // stored yet.
            try { return data().getJSONArray("users").getJSONObject(0).getString("fcm_token").equals("device-token-1"); }
            catch (Exception e) { return false; }
        });
        waitFor("configured", session::isFcmConfigured);
    }
}
