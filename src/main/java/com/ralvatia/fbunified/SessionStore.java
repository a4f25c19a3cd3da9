/*
 * Wraps one SharedPreferences file holding the login session, FCM state, per-conversation
 * notification stamps and older cache keys, and sends cached API text to DiskCache files. Every
 * instance opens the same preferences name, so the instances made by activities and by the service
 * read the same values. A static volatile field, separate from any instance, holds an active chat
 * conversation id that the poll service checks. Cache getters read disk first and move a value
 * still kept in preferences onto disk when they find one.
 */
package com.ralvatia.fbunified;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
    private static final String KEY_CACHE_INBOX = "cache_inbox_json";
    private static final String KEY_CACHE_THREAD_PREFIX = "cache_thread_";
    private static final String KEY_FCM_CONFIGURED = "fcm_configured";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_NOTIF_INITIALIZED = "notif_initialized";
    private static final String KEY_NAME = "user_name";
    /**
     * A conversation id is appended to this prefix, so conversation 42 is stored under
     * last_notified_prefix_42.
     */
    private static final String KEY_LAST_NOTIFIED_PREFIX = "last_notified_prefix_";
    private static final String KEY_LAST_FCM_MSG = "last_fcm_msg_key";
    private static final String KEY_ROLE = "user_role";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_TOKEN = "auth_token";
    private static final String PREFS = "fb_unified_prefs";
    /**
     * Volatile, so a write from the main thread is seen by the poll service's executor thread. It
     * reads 0 until something is set.
     */
    private static volatile int activeChatConversationId = 0;
    private final SharedPreferences prefs;

    public static void setActiveChatConversationId(int conversationId) {
        activeChatConversationId = conversationId;
    }

    public static int getActiveChatConversationId() {
        return activeChatConversationId;
    }

    public SessionStore(Context ctx) {
        // DiskCache is initialised before clearAuth below calls into it.
        DiskCache.init(ctx);
        this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Sessions saved against the old local server are reset to the default server
        String savedUrl = this.prefs.getString(KEY_SERVER, "");
        // Matching is by prefix of the trimmed URL. A matching session loses its token and name,
        // so the user must sign in again, and the server goes back to the default.
        if (savedUrl != null && savedUrl.trim().startsWith("http://192.168.10.74")) {
            clearAuth();
            this.prefs.edit().putString(KEY_SERVER, ctx.getString(R.string.default_server_url)).apply();
        }
    }

    public String getServerUrl(String fallback) {
        // A blank stored value is treated as missing and the fallback is returned as given. A
        // stored value comes back trimmed and without trailing slashes.
        String s = this.prefs.getString(KEY_SERVER, fallback);
        if (s != null && !s.trim().isEmpty()) {
            return trimTrailingSlash(s.trim());
        }
        return fallback;
    }

    public String getToken() {
        return this.prefs.getString(KEY_TOKEN, "");
    }

    public String getUserName() {
        return this.prefs.getString(KEY_NAME, "");
    }

    public String getUserRole() {
        return this.prefs.getString(KEY_ROLE, "");
    }

    /**
     * Login state is only a non-empty stored token; nothing here checks it with the server.
     */
    public boolean isLoggedIn() {
        return !getToken().isEmpty();
    }

    public boolean isNotificationInitialized() {
        return this.prefs.getBoolean(KEY_NOTIF_INITIALIZED, false);
    }

    public void markNotificationInitialized() {
        this.prefs.edit().putBoolean(KEY_NOTIF_INITIALIZED, true).apply();
    }

    /**
     * Returns "" for a conversation never stamped, which never equals a real stamp because real
     * stamps contain "|".
     */
    public String getLastNotifiedStamp(int convId) {
        return this.prefs.getString(KEY_LAST_NOTIFIED_PREFIX + convId, "");
    }

    public void setLastNotifiedStamp(int convId, String stamp) {
        this.prefs.edit().putString(KEY_LAST_NOTIFIED_PREFIX + convId, stamp).apply();
    }

    /**
     * Resetting KEY_NOTIF_INITIALIZED makes the first poll after login only record stamps
     * instead of notifying for every existing conversation.
     */
    public void saveSession(String serverUrl, String token, String name, String role) {
        this.prefs.edit()
                .putString(KEY_SERVER, trimTrailingSlash(serverUrl))
                .putString(KEY_TOKEN, token)
                .putString(KEY_NAME, name)
                .putString(KEY_ROLE, role)
                .putBoolean(KEY_NOTIF_INITIALIZED, false)
                .apply();
    }

    /**
     * Removes the auth fields, the first-run flag, the inbox cache key and the FCM configured
     * flag. The server URL, FCM token, notification stamps and last FCM message key are kept for
     * the next login.
     */
    public void clearAuth() {
        DiskCache.clearApiTextCache();
        this.prefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_NAME)
                .remove(KEY_ROLE)
                .remove(KEY_NOTIF_INITIALIZED)
                .remove(KEY_CACHE_INBOX)
                .remove(KEY_FCM_CONFIGURED)
                .apply();
    }

    public void saveFcmToken(String token) {
        // Null or blank tokens are ignored, so an empty value never overwrites a saved one. The
        // stored value is trimmed.
        if (token == null || token.trim().isEmpty()) {
            return;
        }
        this.prefs.edit().putString(KEY_FCM_TOKEN, token.trim()).apply();
    }

    public String getFcmToken() {
        return this.prefs.getString(KEY_FCM_TOKEN, "");
    }

    public void setFcmConfigured(boolean configured) {
        this.prefs.edit().putBoolean(KEY_FCM_CONFIGURED, configured).apply();
    }

    public boolean isFcmConfigured() {
        return this.prefs.getBoolean(KEY_FCM_CONFIGURED, false);
    }

    public String getLastFcmMsgKey() {
        return this.prefs.getString(KEY_LAST_FCM_MSG, "");
    }

    public void setLastFcmMsgKey(String msgKey) {
        // Null is ignored, but an empty string is stored.
        if (msgKey != null) {
            this.prefs.edit().putString(KEY_LAST_FCM_MSG, msgKey).apply();
        }
    }

    public void saveInboxCache(String inboxJson) {
        if (inboxJson != null) {
            DiskCache.writeApiText("inbox.json", inboxJson);
        }
    }

    /**
     * A non-empty disk copy wins. Otherwise the old preference value is copied to disk and
     * removed, so that move happens at most once per value.
     */
    public String getInboxCache() {
        String disk = DiskCache.readApiText("inbox.json");
        if (!disk.isEmpty()) {
            return disk;
        }
        // Move a cache left in preferences over to disk
        String legacy = this.prefs.getString(KEY_CACHE_INBOX, "");
        if (!legacy.isEmpty()) {
            DiskCache.writeApiText("inbox.json", legacy);
            this.prefs.edit().remove(KEY_CACHE_INBOX).apply();
        }
        return legacy;
    }

    public void saveThreadCache(int conversationId, String threadJson) {
        // Ids of 0 or below are not cached, matching getThreadCache, which returns "" for them.
        // Conversation 42 maps to thread_42.json.
        if (conversationId > 0 && threadJson != null) {
            DiskCache.writeApiText("thread_" + conversationId + ".json", threadJson);
        }
    }

    public String getThreadCache(int conversationId) {
        if (conversationId <= 0) {
            return "";
        }
        String file = "thread_" + conversationId + ".json";
        String disk = DiskCache.readApiText(file);
        if (!disk.isEmpty()) {
            return disk;
        }
        String legacy = this.prefs.getString(KEY_CACHE_THREAD_PREFIX + conversationId, "");
        if (!legacy.isEmpty()) {
            DiskCache.writeApiText(file, legacy);
            this.prefs.edit().remove(KEY_CACHE_THREAD_PREFIX + conversationId).apply();
        }
        return legacy;
    }

    public void saveQuickRepliesCache(String repliesJson) {
        if (repliesJson != null) {
            DiskCache.writeApiText("quick_replies.json", repliesJson);
        }
    }

    /**
     * Unlike the inbox and thread caches, this has no preferences fallback.
     */
    public String getQuickRepliesCache() {
        return DiskCache.readApiText("quick_replies.json");
    }

    private static String trimTrailingSlash(String url) {
        String s = url == null ? "" : url.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
