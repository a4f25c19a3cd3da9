/*
 * Shows the signed-in user's unified message inbox: a filterable, searchable list of conversations
 * fetched from the configured server's inbox API, with page chips, status chips, pull-to-refresh
 * and paging by scroll. The first paint comes from a locally cached unfiltered inbox. On resume a
 * list fetch, a throttled background sync request and a 2.5-second poll chain start, and a
 * broadcast receiver can force an immediate reload. Every network call runs on one of three
 * executors and posts its result back to the main thread, where the shared lists, fingerprints and
 * filter fields are read and written. Top threads and avatars are prefetched into caches,
 * so the chat screen opens quickly.
 */
package com.ralvatia.fbunified;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state below is touched only on the main thread. Worker lambdas capture filter values or
 * post their results back through mainHandler.
 */
public class InboxActivity extends Activity {

    /**
     * Source of the server URL, auth token, user info and the inbox and thread caches. It is read
     * on worker threads as well as the main thread.
     */
    private SessionStore session;
    private EditText inputSearch;
    private LinearLayout chipPagesContainer;
    private LinearLayout chipStatusContainer;
    private ListView listConversations;
    private TextView txtEmpty;
    private TextView txtUserInfo;
    private TextView txtSyncNotice;
    private LinearLayout pullRefreshBar;
    private TextView txtPullStatus;

    /* Header branding */
    private TextView txtInboxTitle;
    private TextView txtHeaderUnread;

    /* Avatar palette */
    private static final int[] AVATAR_COLORS = {
            Color.parseColor("#1877F2"),
            Color.parseColor("#0EA5E9"),
            Color.parseColor("#8B5CF6"),
            Color.parseColor("#EC4899"),
            Color.parseColor("#10B981"),
            Color.parseColor("#F59E0B")
    };

    /**
     * Rows backing the adapter, in server order. A reload replaces the list, while loading more
     * appends to it.
     */
    private final List<JSONObject> conversations = new ArrayList<>();
    /**
     * Pages from the last response whose fingerprint changed. Each one becomes a filter chip.
     */
    private final List<JSONObject> pagesList = new ArrayList<>();
    private ConversationAdapter adapter;

    private int selectedPageId = 0; // 0 = All Pages
    private String selectedStatus = "all";
    private String searchQuery = "";

    /**
     * Serialized conversations array of the last rendered response. Setting it to "" forces the
     * next response to redraw even if its data is identical.
     */
    private String lastFingerprint = "";
    /**
     * Serialized pages array plus total unread count. The count is included because the "All
     * Pages" chip label depends on it.
     */
    private String lastPagesFingerprint = "";

    /**
     * True while a manual sync is in flight. It blocks a second manual sync and disables the pull
     * gesture.
     */
    private boolean isRefreshing = false;

    /* "Load more" pagination */
    private int loadedConvLimit = 50;
    /**
     * Copied from the server's has_more flag. Scrolling asks for another page only while it is
     * true.
     */
    private boolean hasMoreConversations = false;
    /**
     * Guards against overlapping load-more requests while one is pending.
     */
    private boolean loadingMoreConvs = false;

    /* Pull-to-refresh tracking */
    private float pullStartY = -1f;
    /**
     * Set once the pull distance passes the release threshold. Releasing the finger then starts a
     * sync.
     */
    private boolean pullTriggered = false;

    /**
     * Request code passed with the notification permission request.
     */
    private static final int REQ_NOTIF_PERM = 2001;

    /**
     * Tracks registration so onResume and onPause neither register twice nor unregister a receiver
     * that is not registered.
     */
    private boolean fcmReceiverRegistered = false;
    private final BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while paused are ignored; onResume reloads anyway.
            if (!isForeground) return;
            // Instant refresh trigger via FCM
            lastFingerprint = "";
            // Uses the list action without no_sync and without error toasts.
            loadConversations(false, false, false);
        }
    };

    /**
     * Cached pool for list and load-more fetches, so several list requests can be in flight
     * together.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Fire-and-forget server sync so first inbox paint is not blocked by Facebook fetches. */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    /**
     * Single thread, so thread prefetches run one after another.
     */
    private final ExecutorService prefetchThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Conversation id mapped to the time of its last prefetch, used to throttle each conversation
     * to once per 45 seconds.
     */
    private final Map<Integer, Long> lastThreadPrefetchAt = new HashMap<>();
    /**
     * Increased for every list request. A response compares its own number with the current value
     * to detect newer requests.
     */
    private final AtomicInteger listRequestSeq = new AtomicInteger(0);
    /**
     * Start time of the last background sync, used for the 10-second throttle.
     */
    private volatile long lastBgSyncAt = 0L;
    /**
     * Volatile because the sync executor thread clears it while the main thread reads it.
     */
    private volatile boolean bgSyncRunning = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True between onResume and onPause. The poll task and the broadcast receiver check it.
     */
    private boolean isForeground = false;
    /**
     * Runs 260 ms after the last keystroke. Each new keystroke cancels and re-posts it.
     */
    private final Runnable searchDebounce = () -> loadConversations(false, false, true);

    /**
     * Self-rescheduling poll. It stops when removed in onPause or when the activity is not in the
     * foreground.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!isForeground) return;
            // Show DB state quickly; background FB sync imports new messages (throttled).
            loadConversations(false, false, true);
            triggerBackgroundFbSync(false);
            // Re-posts itself every 2500 ms. Together with the 10-second throttle, at most every
            // fourth tick actually issues a sync request.
            mainHandler.postDelayed(this, 2500L);
        }
    };

    /**
     * Returns before setContentView when there is no session, so none of the views are created and
     * the login screen takes over.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        if (!session.isLoggedIn()) {
            goToLogin();
            return;
        }
        setContentView(R.layout.activity_inbox);
        // Pads the root view for the system bars and the on-screen keyboard.
        WindowInsetsHelper.applySystemBarAndImeInsets(findViewById(R.id.rootInbox), null);

        /* Header views */
        txtInboxTitle = findViewById(R.id.txtInboxTitle);
        txtHeaderUnread = findViewById(R.id.txtHeaderUnread);
        txtUserInfo = findViewById(R.id.txtUserInfo);
        txtEmpty = findViewById(R.id.txtEmptyInbox);
        txtSyncNotice = findViewById(R.id.txtSyncNotice);
        pullRefreshBar = findViewById(R.id.pullRefreshBar);
        txtPullStatus = findViewById(R.id.txtPullStatus);

        inputSearch = findViewById(R.id.inputSearch);
        chipPagesContainer = findViewById(R.id.chipPagesContainer);
        chipStatusContainer = findViewById(R.id.chipStatusContainer);
        listConversations = findViewById(R.id.listConversations);

        Button btnMoreMenu = findViewById(R.id.btnMoreMenu);

        // Any role other than "admin" (compared ignoring case) is labelled Moderator.
        String roleLabel = "admin".equalsIgnoreCase(session.getUserRole()) ? "Admin" : "Moderator";
        String host = "";
        // A malformed or host-less server URL just leaves the host part out of the user line.
        try {
            String u = session.getServerUrl(getString(R.string.default_server_url));
            String parsedHost = Uri.parse(u).getHost();
            if (parsedHost != null) host = " • " + parsedHost;
        } catch (Exception ignored) {}
        // Produces a line of the form "name • Admin • host".
        txtUserInfo.setText(session.getUserName() + " • " + roleLabel + host);

        adapter = new ConversationAdapter();
        listConversations.setAdapter(adapter);

        // Installs the touch listener for pull-to-refresh and the scroll listener for loading
        // more.
        setupPullToRefresh();

        // Draws the chips before any data arrives. The page row starts with only "All Pages"
        // because pagesList is still empty.
        renderStatusChips();
        renderPageChips(0);

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Only the trimmed text is used, so leading or trailing spaces alone change
                // nothing on the server side.
                searchQuery = s.toString().trim();
                // Clearing the fingerprint makes sure the filtered result is drawn even if it
                // matches the previous list.
                lastFingerprint = ""; // allow redraw with new filtered results
                // Debounce: typing "abc" quickly posts and cancels twice, so only one request
                // runs, 260 ms after the "c".
                mainHandler.removeCallbacks(searchDebounce);
                mainHandler.postDelayed(searchDebounce, 260L);
            }
        });

        // Opens the chat for the tapped row, passing the conversation's display fields with
        // defaults for any missing key.
        listConversations.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against a position that no longer exists after the list changed underneath
            // the tap.
            if (position < 0 || position >= conversations.size()) return;
            JSONObject c = conversations.get(position);
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("conversation_id", c.optInt("id", 0));
            intent.putExtra("sender_name", c.optString("sender_name", "Customer"));
            intent.putExtra("sender_avatar", c.optString("sender_avatar", ""));
            intent.putExtra("page_name", c.optString("page_name", "Facebook Page"));
            intent.putExtra("badge_color", c.optString("badge_color", "#1877F2"));
            intent.putExtra("status", c.optString("status", "open"));
            startActivity(intent);
        });

        /* Long-press a conversation to copy a field */
        listConversations.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning false for an out-of-range position leaves the event unconsumed.
            if (position < 0 || position >= conversations.size()) return false;
            JSONObject c = conversations.get(position);
            final String pageName = c.optString("page_name", "");
            final String senderName = c.optString("sender_name", "");
            final String preview = c.optString("last_message_preview", "");
            new AlertDialog.Builder(this)
                    .setTitle(senderName)
                    .setItems(new String[]{"Copy Facebook Page Name", "Copy Customer Name", "Copy Last Message"},
                            (dialog, which) -> {
                                // Dialog item 0 copies the page name, item 1 the customer name,
                                // and any other item the last message preview.
                                String label = which == 0 ? "Page Name" : (which == 1 ? "Customer Name" : "Message");
                                String val = which == 0 ? pageName : (which == 1 ? senderName : preview);
                                copyToClipboard(label, val);
                            })
                    .show();
            // Consuming the long press keeps the normal click (opening the chat) from firing as
            // well.
            return true;
        });

        btnMoreMenu.setOnClickListener(v -> {
            showMoreMenu(v);
        });

        /* Tap on the sync notice to see the connected server or switch it */
        txtSyncNotice.setOnClickListener(v -> {
            // The dialog's Switch Server button logs out, which leads back to the login screen
            // where a server can be entered.
            String curUrl = session.getServerUrl(getString(R.string.default_server_url));
            new AlertDialog.Builder(this)
                    .setTitle("Connected Server")
                    .setMessage("This app is currently connected to:\n" + curUrl + "\n\nTo connect your real Facebook Pages, log in to Web Admin Settings on that server or tap 'Switch Server' to enter your cPanel URL.")
                    .setPositiveButton("OK", null)
                    .setNeutralButton("Switch Server", (d, w) -> doLogout())
                    .show();
        });

        // Instant first paint from local cache (no network)
        applyCachedInbox();

        // Runs after the cached paint so the permission prompt and token sync do not delay the
        // first list.
        requestNotificationPermissionAndStartService();

        // The false argument makes this the startup check, unlike the menu item, which passes
        // true.
        AppUpdater.checkForUpdate(this, session, false);
    }

    /**
     * Menu ids are matched in the listener below. The order argument sets display order, so id 4
     * is listed second.
     */
    private void showMoreMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenu().add(0, 1, 0, "Sync Facebook Messages");
        pm.getMenu().add(0, 4, 1, "Load Older FB History");
        pm.getMenu().add(0, 2, 2, "Check for App Update");
        pm.getMenu().add(0, 3, 3, "Logout / Switch Server");
        pm.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == 1) {
                triggerManualSyncRefresh();
                return true;
            } else if (id == 4) {
                loadOlderMetaHistory();
                return true;
            } else if (id == 2) {
                AppUpdater.checkForUpdate(this, session, true);
                return true;
            } else if (id == 3) {
                doLogout();
                return true;
            }
            return false;
        });
        pm.show();
    }

    /**
     * Asks the server to import older history on the serial sync executor, then reports counts and
     * reloads the list.
     */
    private void loadOlderMetaHistory() {
        Toast.makeText(this, "Fetching older conversations from Facebook...", Toast.LENGTH_SHORT).show();
        syncExecutor.execute(() -> {
            String url = session.getServerUrl(getString(R.string.default_server_url));
            // The page_id parameter is added only when a single page is selected; with 0 it is
            // omitted.
            String qs = "/api/inbox.php?action=sync_older" + (selectedPageId > 0 ? "&page_id=" + selectedPageId : "");
            ApiClient.Result res = ApiClient.get(url, qs, session.getToken());
            mainHandler.post(() -> {
                if (res.json != null && res.json.optBoolean("ok", false)) {
                    int checked = res.json.optInt("conversations_checked", 0);
                    int imported = res.json.optInt("synced_messages", 0);
                    Toast.makeText(this, "Loaded " + checked + " older thread(s), " + imported + " message(s)", Toast.LENGTH_LONG).show();
                    // Raises the list size so the reload can show up to 100 rows.
                    // loadConversations caps each request at 100.
                    loadedConvLimit = Math.max(loadedConvLimit, 100);
                    lastFingerprint = "";
                    loadConversations(false, false, true);
                } else {
                    // Prefers the server's own error text. Otherwise it falls back to the client's
                    // error string.
                    String err = (res.json != null && !res.json.optString("error", "").isEmpty())
                            ? res.json.optString("error")
                            : res.error;
                    Toast.makeText(this, "Could not load older FB history: " + err, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Applies the saved JSON without sync toasts. Missing or unparsable cache data is silently
     * skipped, leaving the empty list.
     */
    private void applyCachedInbox() {
        String cached = session.getInboxCache();
        if (cached == null || cached.isEmpty()) return;
        try {
            applyInboxJson(new JSONObject(cached), false);
        } catch (Exception ignored) {}
    }

    /**
     * The touch listener only observes gestures. It always returns false, so the list still
     * scrolls normally.
     */
    private void setupPullToRefresh() {
        listConversations.setOnTouchListener((v, event) -> {
            // While a manual sync runs, the gesture is ignored entirely.
            if (isRefreshing) return false;
            // At the top means there are no rows, or the first row is visible with its top edge
            // not scrolled above the list.
            boolean atTop = listConversations.getChildCount() == 0 ||
                    (listConversations.getFirstVisiblePosition() == 0 && listConversations.getChildAt(0).getTop() >= 0);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press that starts below the top records -1, meaning no pull is in
                    // progress.
                    pullStartY = atTop ? event.getRawY() : -1f;
                    pullTriggered = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Lets a gesture that scrolled back up to the top begin a pull from that
                    // point.
                    if (pullStartY < 0 && atTop) pullStartY = event.getRawY();
                    if (pullStartY >= 0 && atTop) {
                        float dy = event.getRawY() - pullStartY;
                        // Raw pixels: the bar appears after 25 px. Release arms after dp(72), for
                        // example 144 px at a density of 2.0.
                        if (dy > 25) {
                            pullRefreshBar.setVisibility(View.VISIBLE);
                            if (dy > dp(72)) {
                                pullTriggered = true;
                                txtPullStatus.setText("Release to sync Facebook messages...");
                            } else {
                                pullTriggered = false;
                                txtPullStatus.setText("Pull down to sync...");
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture that was armed also triggers a sync, because CANCEL
                    // shares this branch with UP.
                    if (pullTriggered) {
                        triggerManualSyncRefresh();
                    } else if (!isRefreshing) {
                        pullRefreshBar.setVisibility(View.GONE);
                    }
                    pullStartY = -1f;
                    pullTriggered = false;
                    break;
            }
            return false;
        });

        // Loads more when the last visible row is within four rows of the end. With 50 rows,
        // first=38 and 8 visible gives 46 >= 46, so it fires.
        listConversations.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (loadingMoreConvs || !hasMoreConversations || totalItemCount <= 0) return;
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 4) loadMoreOlderConversations();
            }
        });
    }

    /**
     * Appends the next page of up to 50 rows, using the current row count as the offset, with the
     * same filters as the list.
     */
    private void loadMoreOlderConversations() {
        if (loadingMoreConvs || !hasMoreConversations) return;
        loadingMoreConvs = true;
        // Captured on the main thread. With 50 rows shown, the request asks for rows 50 to 99.
        final int offset = conversations.size();
        // The filters and the shown list are captured too, so rows are appended only to the list
        // they continue.
        final int pageFilter = selectedPageId;
        final String statusFilter = selectedStatus;
        final String queryFilter = searchQuery;
        final String listFingerprint = lastFingerprint;
        executor.execute(() -> {
            try {
                String url = session.getServerUrl(getString(R.string.default_server_url));
                String qs = "/api/inbox.php?action=list"
                        + "&limit=50&offset=" + offset
                        + "&page_id=" + pageFilter
                        + "&status=" + URLEncoder.encode(statusFilter, StandardCharsets.UTF_8.name())
                        + "&search=" + URLEncoder.encode(queryFilter, StandardCharsets.UTF_8.name());
                ApiClient.Result res = ApiClient.get(url, qs, session.getToken());
                mainHandler.post(() -> {
                    loadingMoreConvs = false;
                    if (res.json == null || !res.json.optBoolean("ok", false)) return;
                    // A filter change or a reload that replaced the list since the request makes
                    // these rows stale.
                    if (!listFingerprint.equals(lastFingerprint) || pageFilter != selectedPageId
                            || !statusFilter.equals(selectedStatus) || !queryFilter.equals(searchQuery)) return;
                    hasMoreConversations = res.json.optBoolean("has_more", false);
                    JSONArray arr = res.json.optJSONArray("conversations");
                    if (arr == null || arr.length() == 0) return;
                    // After appending 50 rows at offset 50 the limit becomes 100, so later
                    // refreshes ask for 100 rows. Requests never go above 100, so any rows past
                    // 100 are replaced with the first 100 on the next changed refresh.
                    loadedConvLimit = Math.max(loadedConvLimit, offset + arr.length());
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item != null) conversations.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    String serverUrl = session.getServerUrl(getString(R.string.default_server_url));
                    ImageCache.prefetchAvatars(arr, serverUrl, session.getToken());
                });
            } catch (Exception e) {
                // Encoding or request exceptions only clear the flag, so scrolling can try again.
                mainHandler.post(() -> loadingMoreConvs = false);
            }
        });
    }

    /**
     * Manual sync from pull or menu: it shows the bar and clears both fingerprints and the image
     * cooldowns, so everything is redrawn.
     */
    private void triggerManualSyncRefresh() {
        if (isRefreshing) return;
        isRefreshing = true;
        lastFingerprint = ""; // force redraw
        lastPagesFingerprint = "";
        ImageCache.clearCooldowns();
        pullRefreshBar.setVisibility(View.VISIBLE);
        txtPullStatus.setText("Syncing with Facebook & server...");
        // The bar is hidden again when this sync's response is handled.
        triggerBackgroundFbSync(true);
    }

    /**
     * Import new FB messages in background without blocking Inbox paint.
     */
    private void triggerBackgroundFbSync(boolean manual) {
        // Non-manual calls are skipped while one is running or within 10 s of the last start. A
        // sync at t=0 blocks the polls at 2.5, 5 and 7.5 s, and the one at 10 s may run.
        long now = System.currentTimeMillis();
        // Manual calls bypass both checks and are queued behind any running sync on the
        // single-thread executor.
        if (!manual && (bgSyncRunning || now - lastBgSyncAt < 10_000L)) return;
        bgSyncRunning = true;
        lastBgSyncAt = now;
        syncExecutor.execute(() -> {
            String url = session.getServerUrl(getString(R.string.default_server_url));
            String qs = "/api/inbox.php?action=sync"
                    + (selectedPageId > 0 ? "&page_id=" + selectedPageId : "")
                    + (manual ? "&full=1" : "");
            ApiClient.Result res = ApiClient.get(url, qs, session.getToken());
            // Cleared on the executor thread before posting, so the flag is reset even if the
            // activity is paused.
            bgSyncRunning = false;
            mainHandler.post(() -> {
                // The refresh state is reset before the ok check, so a failed manual sync also
                // hides the bar.
                if (manual) {
                    isRefreshing = false;
                    pullRefreshBar.setVisibility(View.GONE);
                }
                if (res.json == null || !res.json.optBoolean("ok", false)) {
                    if (manual) {
                        Toast.makeText(this, res.error.isEmpty() ? "Sync failed" : res.error, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                int imported = res.json.optInt("synced_messages", 0);
                if (manual) {
                    JSONArray syncErrs = res.json.optJSONArray("sync_errors");
                    if (syncErrs != null && syncErrs.length() > 0) {
                        Toast.makeText(this, "FB Sync: " + syncErrs.optString(0), Toast.LENGTH_LONG).show();
                    } else if (imported > 0) {
                        Toast.makeText(this, "Synced " + imported + " new message(s)!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Inbox is up to date", Toast.LENGTH_SHORT).show();
                    }
                }
                // A background sync reloads only when it imported messages. A manual sync always
                // reloads, with errors shown.
                if (imported > 0 || manual) {
                    loadConversations(manual, false, true);
                }
            });
        });
    }

    /**
     * Creates notification channels, asks for the runtime notification permission on API 33 and
     * later, and sends the push token to the server.
     */
    private void requestNotificationPermissionAndStartService() {
        NotificationHelper.ensureChannels(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF_PERM);
            }
        }
        FcmTokenHelper.syncTokenToServer(this, session);
        // Only poll when FCM is not configured or has no token yet
        if (!session.isFcmConfigured() || session.getFcmToken().isEmpty()) {
            // The polling service starts only when push is not configured or no token is stored
            // yet.
            startPollService();
        }
    }

    private void startPollService() {
        try {
            Intent svc = new Intent(this, MessagePollService.class);
            // API 26 and later require a foreground-service start for a service launched from
            // here. Start failures are swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Marks the activity foreground, registers the broadcast receiver, reloads from the server and
     * restarts the poll chain.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;

        // The receiver listens for the app's new-message action. On API 33 and later it is
        // registered as not exported.
        if (!fcmReceiverRegistered) {
            IntentFilter filter = new IntentFilter("com.beautyflare.app.ACTION_NEW_MESSAGE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(fcmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(fcmReceiver, filter);
            }
            fcmReceiverRegistered = true;
        }

        lastFingerprint = ""; // Clear to make sure we re-render
        // Removing first ensures only one poll chain exists even if onResume runs twice without
        // onPause.
        mainHandler.removeCallbacks(pollTask);
        loadConversations(true, false, true); // DB first (fast)
        triggerBackgroundFbSync(false);
        // First poll after 2000 ms, then every 2500 ms.
        mainHandler.postDelayed(pollTask, 2000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll and any pending search reload. Responses already in flight are still
        // applied when they arrive.
        isForeground = false;
        if (fcmReceiverRegistered) {
            try {
                unregisterReceiver(fcmReceiver);
            } catch (Exception ignored) {}
            fcmReceiverRegistered = false;
        }
        mainHandler.removeCallbacks(pollTask);
        mainHandler.removeCallbacks(searchDebounce);
    }

    /**
     * Converts density-independent pixels to whole pixels for this screen, for example dp(12) is
     * 24 px at density 2.0.
     */
    private int dp(int val) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getResources().getDisplayMetrics()));
    }

    /**
     * Builds a rounded label. The active chip is filled with the accent colour with white bold
     * text; an inactive chip gets a fixed fill, stroke and text colour.
     */
    private TextView buildChip(String text, boolean active, int accentColor) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        tv.setTypeface(null, active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        tv.setPadding(dp(12), dp(6), dp(12), dp(6));

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(18));
        if (active) {
            bg.setColor(accentColor);
            tv.setTextColor(Color.WHITE);
        } else {
            bg.setColor(Color.parseColor("#F1F5F9"));
            bg.setStroke(dp(1), Color.parseColor("#E2E8F0"));
            tv.setTextColor(Color.parseColor("#334155"));
        }
        tv.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Spacing between chips in the horizontal row.
        lp.rightMargin = dp(8);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Rebuilds the three status chips. Re-rendering after a change is how the active styling moves
     * to the tapped chip.
     */
    private void renderStatusChips() {
        chipStatusContainer.removeAllViews();
        String[][] statuses = { {"all", "All"}, {"open", "Open"}, {"resolved", "Resolved"} };
        for (String[] pair : statuses) {
            // The "all", "open" and "resolved" values are sent as the status query parameter.
            boolean active = selectedStatus.equals(pair[0]);
            TextView chip = buildChip(pair[1], active, Color.parseColor("#0F172A"));
            chip.setOnClickListener(v -> {
                // Tapping the chip that is already active does nothing.
                if (!selectedStatus.equals(pair[0])) {
                    selectedStatus = pair[0];
                    lastFingerprint = "";
                    renderStatusChips();
                    loadConversations(true, false);
                }
            });
            chipStatusContainer.addView(chip);
        }
    }

    /**
     * Rebuilds "All Pages" plus one chip per page, each showing its unread count when positive.
     * For example 3 unread gives "All Pages (3)".
     */
    private void renderPageChips(int totalUnread) {
        chipPagesContainer.removeAllViews();

        /* "All Pages" chip with combined unread */
        String allLabel = totalUnread > 0 ? "All Pages (" + totalUnread + ")" : "All Pages";
        // Page id 0 stands for all pages, both here and in the page_id query.
        TextView allChip = buildChip(allLabel, selectedPageId == 0, Color.parseColor("#1877F2"));
        allChip.setOnClickListener(v -> {
            if (selectedPageId != 0) {
                selectedPageId = 0;
                lastFingerprint = "";
                // Re-renders with the total captured when these chips were built. The next changed
                // response updates it.
                renderPageChips(totalUnread);
                loadConversations(true, false);
            }
        });
        chipPagesContainer.addView(allChip);

        for (JSONObject p : pagesList) {
            final int pid = p.optInt("id", 0);
            String name = p.optString("page_name", "Page");
            final int unread = p.optInt("unread_total", 0);
            final String label = unread > 0 ? name + " (" + unread + ")" : name;
            int color = Color.parseColor("#1877F2");
            // A missing or invalid badge colour falls back to the default colour.
            try { color = Color.parseColor(p.optString("badge_color", "#1877F2")); } catch (Exception ignored) {}
            TextView chip = buildChip(label, selectedPageId == pid, color);
            chip.setOnClickListener(v -> {
                if (selectedPageId != pid) {
                    selectedPageId = pid;
                    lastFingerprint = "";
                    renderPageChips(totalUnread);
                    loadConversations(true, false);
                }
            });
            chipPagesContainer.addView(chip);
        }
    }

    /**
     * Shorthand that keeps the server's sync behaviour enabled (no no_sync flag).
     */
    private void loadConversations(boolean showErrorToast, boolean syncFb) {
        loadConversations(showErrorToast, syncFb, false);
    }

    /**
     * Fetches the first page of the filtered list on the cached pool and applies it on the main
     * thread. syncFb adds sync_fb=1 and noSync adds no_sync=1.
     */
    private void loadConversations(boolean showErrorToast, boolean syncFb, boolean noSync) {
        if (syncFb) ImageCache.clearCooldowns();
        // The sequence number and filter values are captured now, so the response can be matched
        // against the state at request time.
        final int reqSeq = listRequestSeq.incrementAndGet();
        final int pageFilter = selectedPageId;
        final String statusFilter = selectedStatus;
        final String queryFilter = searchQuery;
        executor.execute(() -> {
            try {
                String url = session.getServerUrl(getString(R.string.default_server_url));
                // The limit is min(100, loadedConvLimit), so 50 by default and 100 after loading
                // more or older history.
                String qs = "/api/inbox.php?action=list"
                        + "&limit=" + Math.min(100, loadedConvLimit)
                        + "&offset=0"
                        + "&page_id=" + pageFilter
                        + "&status=" + URLEncoder.encode(statusFilter, StandardCharsets.UTF_8.name())
                        + "&search=" + URLEncoder.encode(queryFilter, StandardCharsets.UTF_8.name())
                        + (syncFb ? "&sync_fb=1" : "")
                        + (noSync ? "&no_sync=1" : "");

                ApiClient.Result res = ApiClient.get(url, qs, session.getToken());
                // Runs on the main thread, so it can touch views and the shared lists.
                mainHandler.post(() -> {
                    // A syncFb request always clears the refresh state, even when its response is
                    // then discarded as stale.
                    if (syncFb) {
                        isRefreshing = false;
                        pullRefreshBar.setVisibility(View.GONE);
                    }
                    // A response is dropped only if a newer request exists and the filters have
                    // changed since. An older response for the same filters is still applied.
                    if (reqSeq != listRequestSeq.get() && !(queryFilter.equals(searchQuery)
                            && pageFilter == selectedPageId && statusFilter.equals(selectedStatus))) {
                        return; // Stale response — superseded by a newer request
                    }

                    // HTTP 401 clears stored auth and goes back to login.
                    if (res.statusCode == 401) {
                        session.clearAuth();
                        goToLogin();
                        return;
                    }

                    if (res.json != null && res.json.optBoolean("ok", false)) {
                        // Only the unfiltered view is cached, so the startup paint always shows
                        // all pages, all statuses and no search.
                        if (pageFilter == 0 && "all".equals(statusFilter) && queryFilter.isEmpty()) {
                            session.saveInboxCache(res.json.toString());
                        }
                        applyInboxJson(res.json, syncFb);
                    } else if (showErrorToast) {
                        Toast.makeText(this, res.error.isEmpty() ? "Failed to load inbox" : res.error, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                // A thrown exception (for example from URL encoding or the request) resets the
                // refresh state and toasts only when errors were requested.
                mainHandler.post(() -> {
                    if (syncFb) {
                        isRefreshing = false;
                        pullRefreshBar.setVisibility(View.GONE);
                    }
                    if (showErrorToast) {
                        Toast.makeText(this, "Network error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Applies an inbox response: the banner, sync toasts, unread badge and page chips, then the
     * conversation list. Each list part is redrawn only when its fingerprint changes.
     */
    private void applyInboxJson(JSONObject root, boolean syncFb) {
        JSONArray syncErrs = root.optJSONArray("sync_errors");
        // A missing has_live_pages key counts as true, so the demo banner appears only when the
        // server reports false.
        boolean hasLivePages = root.optBoolean("has_live_pages", true);

        /* Banner logic: sync error / demo mode */
        if (syncErrs != null && syncErrs.length() > 0) {
            // Sync errors take priority over the demo banner. Only the first error is shown.
            txtSyncNotice.setVisibility(View.VISIBLE);
            txtSyncNotice.setBackgroundColor(Color.parseColor("#FEE2E2"));
            txtSyncNotice.setTextColor(Color.parseColor("#991B1B"));
            txtSyncNotice.setText("FB Sync Error: " + syncErrs.optString(0));
        } else if (!hasLivePages) {
            String curUrl = session.getServerUrl(getString(R.string.default_server_url));
            txtSyncNotice.setVisibility(View.VISIBLE);
            txtSyncNotice.setBackgroundColor(Color.parseColor("#FEF3C7"));
            txtSyncNotice.setTextColor(Color.parseColor("#92400E"));
            txtSyncNotice.setText("Demo Mode (" + curUrl + ") — Tap to switch server or connect FB Page in Admin Settings");
        } else {
            txtSyncNotice.setVisibility(View.GONE);
        }

        // Set only for list requests with sync_fb=1. The background sync path reports its own
        // toasts instead.
        if (syncFb) {
            int syncedCount = root.optInt("synced_messages", 0);
            if (syncErrs != null && syncErrs.length() > 0) {
                Toast.makeText(this, "FB Sync: " + syncErrs.optString(0), Toast.LENGTH_LONG).show();
            } else if (syncedCount > 0) {
                Toast.makeText(this, "Synced " + syncedCount + " new message(s) from Facebook!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Inbox refreshed", Toast.LENGTH_SHORT).show();
            }
        }

        int totalUnread = root.optInt("total_unread", 0);

        /* Header — page name is shown per conversation row; keep a generic title */
        txtInboxTitle.setText("Inbox");
        // The header badge shows the exact total and is hidden at zero.
        if (totalUnread > 0) {
            txtHeaderUnread.setVisibility(View.VISIBLE);
            txtHeaderUnread.setText(String.valueOf(totalUnread));
        } else {
            txtHeaderUnread.setVisibility(View.GONE);
        }

        JSONArray pagesArr = root.optJSONArray("pages");
        // For example, an unchanged pages array with unread going from 2 to 3 still counts as
        // changed, so the chips redraw.
        String pagesFp = (pagesArr != null ? pagesArr.toString() : "[]") + "|" + totalUnread;
        if (!pagesFp.equals(lastPagesFingerprint)) {
            lastPagesFingerprint = pagesFp;
            pagesList.clear();
            if (pagesArr != null) {
                for (int i = 0; i < pagesArr.length(); i++) {
                    JSONObject p = pagesArr.optJSONObject(i);
                    if (p != null) pagesList.add(p);
                }
            }
            renderPageChips(totalUnread);
        }

        // Updated on every response, even when the list itself is unchanged.
        hasMoreConversations = root.optBoolean("has_more", false);
        JSONArray arr = root.optJSONArray("conversations");
        // Comparing the whole serialized array means a change in any field of any row (preview,
        // unread count, order) triggers a redraw.
        String fp = arr != null ? arr.toString() : "[]";
        if (!fp.equals(lastFingerprint)) {
            lastFingerprint = fp;
            conversations.clear();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    if (item != null) conversations.add(item);
                }
            }
            // The empty message appears only after a changed response with no rows.
            adapter.notifyDataSetChanged();
            txtEmpty.setVisibility(conversations.isEmpty() ? View.VISIBLE : View.GONE);

            // Prefetch avatars, and cache the latest 5 threads so ChatActivity opens fast
            if (arr != null && arr.length() > 0) {
                String serverUrl = session.getServerUrl(getString(R.string.default_server_url));
                String token = session.getToken();
                ImageCache.prefetchAvatars(arr, serverUrl, token);
                prefetchTopThreadsAndMedia(arr, serverUrl, token);
            }
        }
    }

    /**
     * Prepares the newest threads in the background (cached messages + images),
     * at most once every 45 seconds per conversation.
     */
    private void prefetchTopThreadsAndMedia(JSONArray arr, String serverUrl, String token) {
        // Without a token nothing is prefetched.
        if (token == null || token.isEmpty()) return;
        // Only the first five rows of the response are prefetched, or fewer if it is shorter.
        int limit = Math.min(arr.length(), 5);
        long now = System.currentTimeMillis();
        for (int i = 0; i < limit; i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null) continue;
            final int convId = c.optInt("id", 0);
            if (convId <= 0) continue;
            Long prev = lastThreadPrefetchAt.get(convId);
            // For example, a conversation prefetched at t=0 is skipped on polls until t=45 s.
            if (prev != null && now - prev < 45_000L) continue;
            // Recorded before the task runs, so a failing fetch also waits the full 45 s before
            // retrying.
            lastThreadPrefetchAt.put(convId, now);

            // Images from any cached copy are fetched first, then the thread is refreshed and its
            // images fetched again.
            prefetchThreadExecutor.execute(() -> {
                String cached = session.getThreadCache(convId);
                if (cached != null && !cached.isEmpty()) {
                    try {
                        JSONObject cachedJson = new JSONObject(cached);
                        ImageCache.prefetchThreadImages(cachedJson.optJSONArray("messages"), serverUrl, token);
                    } catch (Exception ignored) {}
                }
                // The request carries mark_read=0. A successful response overwrites the thread
                // cache.
                ApiClient.Result res = ApiClient.get(serverUrl,
                        "/api/inbox.php?action=thread&conversation_id=" + convId + "&mark_read=0",
                        token);
                if (res.json != null && res.json.optBoolean("ok", false)) {
                    session.saveThreadCache(convId, res.json.toString());
                    ImageCache.prefetchThreadImages(res.json.optJSONArray("messages"), serverUrl, token);
                }
            });
        }
    }

    /**
     * Stops the polling service, sends a logout request in the background, clears stored auth and
     * opens login.
     */
    private void doLogout() {
        // Stop background polling service
        stopService(new Intent(this, MessagePollService.class));
        
        // Token and URL are read before clearAuth, so the logout request still carries the old
        // credentials.
        String token = session.getToken();
        String url = session.getServerUrl(getString(R.string.default_server_url));
        // Fire and forget: its result is ignored and it can finish after this activity is gone.
        new Thread(() -> ApiClient.post(url, "/api/mobile_auth.php?action=logout", new JSONObject(), token)).start();
        session.clearAuth();
        goToLogin();
    }

    /**
     * finish() removes the inbox from the back stack, so Back from login does not return here.
     */
    private void goToLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /* --- Helpers --- */

    /**
     * Parses a UTC timestamp in "yyyy-MM-dd HH:mm:ss" form and formats it in the phone's
     * local time, e.g. "hh:mm a" for today or "MMM d, hh:mm a" otherwise.
     */
    private static String formatLocalTime(String utcStr) {
        // Null or blank input gives "".
        if (utcStr == null || utcStr.trim().isEmpty()) return "";
        try {
            SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = inFmt.parse(utcStr.trim());
            // A null parse result returns the input unchanged.
            if (d == null) return utcStr;
            Calendar now = Calendar.getInstance();
            Calendar msg = Calendar.getInstance();
            msg.setTime(d);
            // Today is decided by comparing year and day-of-year in the device's calendar, so only
            // today's messages show time alone.
            boolean sameDay = now.get(Calendar.YEAR) == msg.get(Calendar.YEAR)
                    && now.get(Calendar.DAY_OF_YEAR) == msg.get(Calendar.DAY_OF_YEAR);
            // The output uses the device locale and time zone. A UTC "HH:mm:ss" value converted
            // this way can fall on another local day.
            SimpleDateFormat outFmt = new SimpleDateFormat(sameDay ? "hh:mm a" : "MMM d, hh:mm a", Locale.getDefault());
            outFmt.setTimeZone(TimeZone.getDefault());
            return outFmt.format(d);
        } catch (Exception e) {
            // On a parse failure, inputs of at least 16 characters keep indices 5 to 15, which in
            // the expected layout is the "MM-dd HH:mm" part.
            if (utcStr.length() >= 16) return utcStr.substring(5, 16);
            return utcStr;
        }
    }

    /**
     * Two-letter badge text. "alpha beta gamma" gives "AB", "alpha" gives "AL", and a null or
     * blank name gives "?".
     */
    private static String initials(String name) {
        // Trimming first keeps leading spaces from producing an empty first part. Blank input
        // splits to a single empty string.
        String[] parts = (name == null ? "" : name.trim()).split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return "?";
        if (parts.length == 1) return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
        return (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase();
    }

    /**
     * Null or empty text is ignored with no toast. Otherwise the text is copied under the given
     * label and confirmed with "<label> copied".
     */
    private void copyToClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null && text != null && !text.isEmpty()) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(this, label + " copied", Toast.LENGTH_SHORT).show();
        }
    }

    /* --- Inbox List Adapter --- */

    private static class ViewHolder {
        /**
         * Views of one row, looked up once when the row is inflated and then reused through the
         * view tag.
         */
        TextView txtAvatar;
        ImageView imgAvatar;
        TextView txtSender;
        TextView txtTime;
        TextView txtPreview;
        TextView txtPage;
        TextView txtStatusPill;
        TextView txtUnread;
    }

    /**
     * Reads the conversations list directly, so every change to it must be followed by
     * notifyDataSetChanged on the main thread.
     */
    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the conversation id, or the row position when the id is missing.
            return conversations.get(position).optInt("id", position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;
            // Recycled views reuse their holder, so every field below must be set for every row or
            // stale values would show.
            if (convertView == null) {
                convertView = LayoutInflater.from(InboxActivity.this).inflate(R.layout.item_conversation, parent, false);
                h = new ViewHolder();
                h.txtAvatar = convertView.findViewById(R.id.txtAvatar);
                h.imgAvatar = convertView.findViewById(R.id.imgAvatar);
                h.txtSender = convertView.findViewById(R.id.txtSenderName);
                h.txtTime = convertView.findViewById(R.id.txtConvTime);
                h.txtPreview = convertView.findViewById(R.id.txtLastPreview);
                h.txtPage = convertView.findViewById(R.id.txtPageBadge);
                h.txtStatusPill = convertView.findViewById(R.id.txtStatusPill);
                h.txtUnread = convertView.findViewById(R.id.txtUnreadBadge);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            JSONObject c = conversations.get(position);

            String senderName = c.optString("sender_name", "Facebook User");
            h.txtSender.setText(senderName);
            h.txtAvatar.setText(initials(senderName));
            // Deterministic avatar color per customer
            if (h.txtAvatar.getBackground() instanceof GradientDrawable) {
                // The remainder can be negative, hence abs. For example a hash of -13 gives -13 %
                // 6 = -1, index 1. The same name always gets the same colour.
                int colorIdx = Math.abs(senderName.hashCode() % AVATAR_COLORS.length);
                ((GradientDrawable) h.txtAvatar.getBackground().mutate()).setColor(AVATAR_COLORS[colorIdx]);
            }

            // Load the customer's profile picture
            String serverUrl = session.getServerUrl(getString(R.string.default_server_url));
            // The conversation id and the avatar URL are passed together with the server URL and
            // token.
            ImageCache.loadAvatar(h.imgAvatar, c.optInt("id", 0), c.optString("sender_avatar", ""),
                    serverUrl, session.getToken());

            String rawTime = c.optString("last_message_at", "");
            h.txtTime.setText(formatLocalTime(rawTime));

            h.txtPreview.setText(c.optString("last_message_preview", ""));

            h.txtPage.setText(c.optString("page_name", "Page"));
            try {
                h.txtPage.setBackgroundColor(Color.parseColor(c.optString("badge_color", "#1877F2")));
            } catch (Exception e) {
                h.txtPage.setBackgroundColor(Color.parseColor("#1877F2"));
            }

            String status = c.optString("status", "open");
            // Only resolved conversations show the pill. A missing status counts as open.
            h.txtStatusPill.setVisibility("resolved".equals(status) ? View.VISIBLE : View.GONE);

            int unread = c.optInt("unread_count", 0);
            // The unread badge is hidden at zero, so recycled rows do not keep an old count.
            if (unread > 0) {
                h.txtUnread.setVisibility(View.VISIBLE);
                h.txtUnread.setText(String.valueOf(unread));
            } else {
                h.txtUnread.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
