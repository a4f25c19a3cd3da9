/*
 * Sends the saved push token to the signed-in server, off the main thread, and stores whether the
 * server can push to this device. Nothing is sent without a session and a token; errors are quiet,
 * since the poll service covers notifications when push is not configured.
 */
package com.ralvatia.fbunified;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

public class FcmTokenHelper {

    public static void syncTokenToServer(Context ctx, SessionStore session) {
        String fcmToken = session.getFcmToken();
        if (!session.isLoggedIn() || fcmToken.isEmpty()) return;
        String serverUrl = session.getServerUrl(ctx.getString(R.string.default_server_url));
        String token = session.getToken();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("fcm_token", fcmToken);
                body.put("device_name", Build.MODEL);
                ApiClient.Result res = ApiClient.post(serverUrl, "/api/mobile_auth.php?action=register_fcm", body, token);
                if (res.json != null && res.json.optBoolean("ok", false)) {
                    session.setFcmConfigured(res.json.optBoolean("fcm_configured", false));
                }
            } catch (Exception ignored) {
            }
        }).start();
    }
}
