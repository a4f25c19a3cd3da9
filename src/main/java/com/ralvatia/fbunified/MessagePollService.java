/*
 * Runs as a foreground service that polls the server every 6 seconds for open conversations and
 * raises notifications for new inbound messages. A main-thread Handler reposts pollRunnable while
 * running is true. Each tick passes the network work to a single-thread executor, so requests run
 * one at a time off the UI thread. SessionStore keeps each conversation's last seen state as a
 * stamp. When the stamp changes, the conversation has unread messages, it is not the active chat
 * and its preview does not start with "You:", NotificationHelper is called. The service stops
 * itself when no token is stored or the server answers 401.
 */
package com.ralvatia.fbunified;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagePollService extends Service {
    private static final int FOREGROUND_ID = 701;
    private static final long POLL_INTERVAL_MS = 6000;
    private SessionStore session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read and written only inside executor tasks, which the single-thread executor runs in order.
     * Its start value of 0 makes the first poll also request a sync.
     */
    private long lastSyncAt = 0;
    /**
     * Set in onStartCommand and onDestroy and read in pollRunnable, all on the main looper.
     */
    private boolean running = false;
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            checkNewMessages();
            // Rescheduling right after queuing keeps a fixed 6-second rhythm however long requests
            // take. Queued tasks then run one after another.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.session = new SessionStore(this);
        // startForeground must run soon after the service starts. From Android Q the
        // three-argument form declares the data sync type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_ID, NotificationHelper.buildSyncNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(FOREGROUND_ID, NotificationHelper.buildSyncNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a token there is nothing to poll, so the service stops before starting the loop.
        if (!this.session.isLoggedIn()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // This guard makes repeated start requests harmless: only the first one starts the loop.
        if (!this.running) {
            this.running = true;
            this.handler.post(this.pollRunnable);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.running = false;
        // removeCallbacks drops the next scheduled tick. shutdownNow discards queued poll tasks
        // and attempts to interrupt a running one.
        this.handler.removeCallbacks(this.pollRunnable);
        this.executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkNewMessages() {
        // Login state is checked again on each tick, so a cleared token stops the service within
        // one interval.
        if (!this.session.isLoggedIn()) {
            stopSelf();
        } else {
            this.executor.execute(() -> {
                String serverUrl = this.session.getServerUrl(getString(R.string.default_server_url));
                long now = System.currentTimeMillis();
                // Ask the server to pull fresh data at most every 15 seconds
                if (now - this.lastSyncAt >= 15000) {
                    // With 6-second ticks, this fires at 0, 18, 36 s and so on, which is every
                    // third tick. The sync reply is not read; only the list call below is used.
                    this.lastSyncAt = now;
                    ApiClient.get(serverUrl, "/api/inbox.php?action=sync", this.session.getToken());
                }
                ApiClient.Result res = ApiClient.get(serverUrl, "/api/inbox.php?action=list&status=open", this.session.getToken());
                // A 401 stops the service. Other failures, or ok set to false, skip this tick and
                // the next tick tries again.
                if (res.statusCode == 401) {
                    stopSelf();
                } else if (res.json == null || !res.json.optBoolean("ok", false)) {
                } else {
                    JSONArray conversations = res.json.optJSONArray("conversations");
                    if (conversations == null) {
                        return;
                    }
                    // On the first run only record stamps, so existing conversations don't notify
                    boolean firstRun = !this.session.isNotificationInitialized();
                    // Compared with each conversation id below, so no notification is raised for
                    // the conversation set through setActiveChatConversationId.
                    int activeConvId = SessionStore.getActiveChatConversationId();
                    for (int i = 0; i < conversations.length(); i++) {
                        JSONObject c = conversations.optJSONObject(i);
                        if (c != null) {
                            int id = c.optInt("id", 0);
                            int unread = c.optInt("unread_count", 0);
                            String lastAt = c.optString("last_message_at", "");
                            String preview = c.optString("last_message_preview", "");
                            // Time and unread count together make up the stamp. For example "T|2"
                            // becoming "T2|3" after a new message counts as a change.
                            String stamp = lastAt + "|" + unread;
                            String prev = this.session.getLastNotifiedStamp(id);
                            if (firstRun) {
                                this.session.setLastNotifiedStamp(id, stamp);
                            } else if (!stamp.equals(prev)) {
                                // The stamp is stored before the filters run. A change that is
                                // filtered out (agent reply, open chat, zero unread) is used up
                                // and will not notify later.
                                this.session.setLastNotifiedStamp(id, stamp);
                                boolean hasInbound = unread > 0;
                                boolean isOpenChat = id == activeConvId;
                                // Previews starting with "You:" are treated as sent by the agent
                                // and never notify.
                                boolean fromAgent = preview.startsWith("You:");
                                if (hasInbound && !isOpenChat && !fromAgent) {
                                    NotificationHelper.showNewMessage(getApplicationContext(), id, c.optString("sender_name", "Customer"), c.optString("page_name", "Facebook Page"), c.optString("badge_color", "#1877F2"), preview);
                                }
                            }
                        }
                    }
                    // The flag is set only after a list was processed. A reply without
                    // conversations returns early and leaves the next tick in first-run mode.
                    if (firstRun) {
                        this.session.markNotificationInitialized();
                    }
                }
            });
        }
    }
}
