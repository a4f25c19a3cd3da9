/*
 * Receives push messages and tokens. A new token is saved and sent to the server. A data message
 * for a new customer message is shown once (a repeated message key is dropped), not while that
 * conversation is the open chat, and is always broadcast so an open inbox or chat reloads.
 */
package com.ralvatia.fbunified;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SessionStore session = new SessionStore(this);
        session.saveFcmToken(token);
        FcmTokenHelper.syncTokenToServer(getApplicationContext(), session);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SessionStore session = new SessionStore(this);
        Map<String, String> data = message.getData();
        int convId;
        try {
            convId = Integer.parseInt(data.getOrDefault("conversation_id", "0"));
        } catch (NumberFormatException e) {
            convId = 0;
        }
        String key = data.get("message_id");
        if (key == null || key.isEmpty()) key = message.getMessageId();
        if (key != null && key.equals(session.getLastFcmMsgKey())) return;
        session.setLastFcmMsgKey(key);
        if (convId == 0 || convId != SessionStore.getActiveChatConversationId()) {
            NotificationHelper.showNewMessage(this, convId, data.getOrDefault("sender_name", "Customer"),
                    data.getOrDefault("page_name", "Page"), data.getOrDefault("badge_color", "#1877F2"),
                    data.getOrDefault("preview", ""));
        }
        Intent update = new Intent("com.beautyflare.app.ACTION_NEW_MESSAGE");
        update.setPackage(getPackageName());
        update.putExtra("conversation_id", convId);
        sendBroadcast(update);
    }
}
