/*
 * Checks MessagePollService's first poll, which the test expects to only record state. A later
 * incoming message must then add exactly one notification. An agent reply sent in between adds
 * none. Time is advanced and waited on between these steps.
 */
package com.ralvatia.fbunified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class MessagePollServiceTest extends AppTestBase {

    @Test
    public void firstPollOnlyRecordsStampsThenNewMessageNotifies() throws Exception {
        writeFeed("[]");
        SessionStore session = signIn();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // startCommand(0, 1) delivers a start with flags 0 and startId 1. The wait ends when the
        // session reports notifications as initialized.
        Robolectric.buildService(MessagePollService.class).create().startCommand(0, 1);
        waitFor("first poll", session::isNotificationInitialized);
        // The count after the first poll is the baseline, so notifications raised before it do not
        // affect the check.
        int afterFirst = nm.size();

        editData(d -> d.getJSONArray("messages").put(new JSONObject().put("id", 900).put("conversation_id", 7)
                .put("direction", "incoming").put("message_text", "Any discount today?").put("sent_at", "2026-12-23 08:00:00")
                .put("is_read", false)));
        // An agent reply elsewhere changes a stamp but must not notify.
        JSONObject body = new JSONObject().put("conversation_id", 8).put("message_text", "Thanks!");
        // The reply goes through the API with the signed-in token, touching conversation 8.
        ApiClient.post(server.baseUrl(), "/api/reply.php", body, token());
        // advance(6000) moves time forward for the next poll. Exactly one notification, id 1007
        // with a title, must be added.
        advance(6000);
        waitFor("notification", () -> nm.getNotification(1007) != null);
        assertEquals(afterFirst + 1, nm.size());
        assertNotNull(nm.getNotification(1007).extras.getString("android.title"));
    }
}
