/*
 * Shows one customer conversation as a scrolling message list and lets the signed-in user reply,
 * attach a quick-reply image, search the thread, change the conversation status and page back
 * through older history. Thread data comes from the inbox endpoint and flows through
 * applyThreadJson, which rebuilds the shared messages list from any older pages already loaded
 * plus the newest page. MessageAdapter renders that list followed by pendingMessages, the
 * optimistic sends still awaiting a response. Network calls run on background executors and hand
 * results back through mainHandler, so every list and view is only touched on the main thread.
 * While the screen is in the foreground, a two-second poll, a broadcast receiver and a throttled
 * background sync keep the thread current.
 */
package com.ralvatia.fbunified;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the thread UI state; all list and search fields below are read and written on the main
 * thread, while the two volatile fields are shared with the background sync worker.
 */
public class ChatActivity extends Activity {

    /**
     * Supplies the server URL, auth token and on-disk caches for threads and quick replies.
     */
    private SessionStore session;
    private TextView txtSender;
    private TextView txtPage;
    private TextView txtChatSearchCount;
    private Button btnToggleStatus;
    private Button btnChatSearch;
    private Button btnFloatingFraudCheck;
    private Button btnLoadOlderMessages;
    private LinearLayout chatSearchBar;
    private EditText inputChatSearch;
    private ListView listMessages;
    private EditText inputReply;
    private Button btnSend;
    private Button btnQuickReply;
    /**
     * Conversation shown by this screen; it is 0 when the launching intent carries no id, and the
     * background sync refuses to run for values of 0 or below.
     */
    private int conversationId;
    /**
     * Either the value from the intent or the status last returned by the server; any value other
     * than "open" makes the status button offer "Reopen".
     */
    private String currentStatus = "open";
    private ImageView imgChatAvatar;
    private TextView txtChatAvatar;
    private MessageAdapter adapter;
    private LinearLayout pullChatBar;
    private TextView txtChatPullStatus;
    private LinearLayout qrImagePreviewBar;
    private ImageView imgQrSelectedPreview;
    private LinearLayout qrSuggestContainer;
    private HorizontalScrollView qrSuggestScroll;
    /**
     * Empty string means no quick-reply image is attached to the next send; sendReply and the
     * preview tap both test it with isEmpty.
     */
    private String selectedQrImageUrl = "";
    /**
     * Set just before the reply box is filled from a suggestion chip, so the resulting text-change
     * callback skips one suggestion pass instead of showing the chips again.
     */
    private boolean suppressQrSuggestOnce = false;

    /**
     * Thread rows in display order, oldest first; rebuilt on each thread load as
     * olderPrependedMessages followed by the server's latest page.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    /**
     * Every batch fetched by "load older", kept separately so a later thread refresh that returns
     * only the newest page does not drop the history the user already scrolled back through.
     */
    private final List<JSONObject> olderPrependedMessages = new ArrayList<>();
    /**
     * Optimistic outgoing rows shown after messages until the reply request finishes; the adapter
     * counts both lists.
     */
    private final List<JSONObject> pendingMessages = new ArrayList<>();

    private final List<JSONObject> cachedQuickReplies = new ArrayList<>();
    /**
     * Adapter positions whose message text contains the search query, in ascending order;
     * chatMatchCursor indexes into this list and is -1 when it is empty.
     */
    private final List<Integer> chatMatchIndices = new ArrayList<>();
    private String chatSearchQuery = "";
    private int chatMatchCursor = -1;
    /**
     * Whether the server reports more history before the oldest loaded row; it gates the "load
     * older" button.
     */
    private boolean hasOlderMessages = false;
    private boolean loadingOlderMessages = false;

    /**
     * JSON text of the last applied messages array; a refresh whose array serializes identically
     * is skipped so the list does not redraw or jump on every poll.
     */
    private String lastThreadFingerprint = "";
    /**
     * True from the moment a pull-to-refresh is released until its response arrives; while set,
     * the touch listener ignores gestures.
     */
    private boolean isRefreshingChat = false;
    /**
     * Raw Y where the current pull began, or -1 when the gesture did not start with the list at
     * its top.
     */
    private float pullStartY = -1f;
    private boolean pullTriggered = false;

    /**
     * Runs independent requests such as thread loads, sends and quick-reply fetches in parallel.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Single worker so at most one background sync request is in flight at a time on this
     * executor.
     */
    private final ExecutorService threadSyncExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last started background sync; with threadBgSyncRunning it limits syncs to one
     * per eight seconds.
     */
    private volatile long lastThreadBgSyncAt = 0L;
    private volatile boolean threadBgSyncRunning = false;

    private boolean isForeground = false;
    private boolean fcmReceiverRegistered = false;
    /**
     * Reloads the thread when a new-message broadcast arrives for this conversation, or for no
     * particular conversation (id 0), but only while the screen is in the foreground.
     */
    private final BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isForeground) return;
            int pushedConvId = intent != null ? intent.getIntExtra("conversation_id", 0) : 0;
            if (pushedConvId == 0 || pushedConvId == conversationId) {
                loadThread(false, false);
            }
        }
    };

    /**
     * Poll loop: each run reloads the thread without marking it read, asks for a throttled
     * background sync, then schedules itself two seconds later. It stops once isForeground is
     * false or onPause removes it.
     */
    private final Runnable pollTask = new Runnable() {
        @Override public void run() {
            if (!isForeground) return;
            loadThread(false, false);
            syncSingleThreadBackground();
            mainHandler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requires a logged-in session; without one the activity closes before inflating any
        // layout.
        super.onCreate(savedInstanceState);
        session = new SessionStore(this);
        if (!session.isLoggedIn()) { finish(); return; }

        setContentView(R.layout.activity_chat);
        // When the keyboard opens, the list is moved to the last row so the newest messages stay
        // visible above the input.
        WindowInsetsHelper.applySystemBarAndImeInsets(findViewById(R.id.rootChat), imeVisible -> {
            if (imeVisible) scrollToBottom();
        });

        conversationId = getIntent().getIntExtra("conversation_id", 0);
        String senderName     = getIntent().getStringExtra("sender_name");
        String senderAvatar   = getIntent().getStringExtra("sender_avatar");
        String pageName       = getIntent().getStringExtra("page_name");
        String badgeColor     = getIntent().getStringExtra("badge_color");
        currentStatus         = getIntent().getStringExtra("status");
        // The intent may omit the status; defaulting to "open" keeps updateStatusButton from
        // comparing against null.
        if (currentStatus == null) currentStatus = "open";

        txtChatAvatar  = findViewById(R.id.txtChatAvatar);
        imgChatAvatar  = findViewById(R.id.imgChatAvatar);
        txtSender      = findViewById(R.id.txtChatSender);
        txtPage        = findViewById(R.id.txtChatPage);
        btnToggleStatus = findViewById(R.id.btnToggleStatus);
        btnChatSearch = findViewById(R.id.btnChatSearch);
        btnFloatingFraudCheck = findViewById(R.id.btnFloatingFraudCheck);
        btnLoadOlderMessages = findViewById(R.id.btnLoadOlderMessages);
        chatSearchBar = findViewById(R.id.chatSearchBar);
        inputChatSearch = findViewById(R.id.inputChatSearch);
        txtChatSearchCount = findViewById(R.id.txtChatSearchCount);
        Button btnChatSearchPrev = findViewById(R.id.btnChatSearchPrev);
        Button btnChatSearchNext = findViewById(R.id.btnChatSearchNext);
        Button btnChatSearchClose = findViewById(R.id.btnChatSearchClose);
        listMessages   = findViewById(R.id.listMessages);
        inputReply     = findViewById(R.id.inputReply);
        btnSend        = findViewById(R.id.btnSend);
        btnQuickReply  = findViewById(R.id.btnQuickReply);
        pullChatBar    = findViewById(R.id.pullChatBar);
        txtChatPullStatus = findViewById(R.id.txtChatPullStatus);
        qrImagePreviewBar = findViewById(R.id.qrImagePreviewBar);
        imgQrSelectedPreview = findViewById(R.id.imgQrSelectedPreview);
        qrSuggestScroll = findViewById(R.id.qrSuggestScroll);
        qrSuggestContainer = findViewById(R.id.qrSuggestContainer);
        Button btnRemoveQrImage = findViewById(R.id.btnRemoveQrImage);
        Button btnBack = findViewById(R.id.btnBack);

        // Header falls back to generic labels when the intent lacks names, and the initials badge
        // is built from the same text.
        String displaySender = senderName != null ? senderName : "Customer";
        txtSender.setText(displaySender);
        txtChatAvatar.setText(initials(displaySender));
        // mutate gives this view its own drawable copy so recoloring it does not change other
        // views sharing the same background resource.
        if (txtChatAvatar.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) txtChatAvatar.getBackground().mutate()).setColor(Color.parseColor("#1877F2"));
        }
        String serverUrlForChatHead = session.getServerUrl(getString(R.string.default_server_url));
        ImageCache.loadAvatar(imgChatAvatar, conversationId, senderAvatar, serverUrlForChatHead, session.getToken());
        txtPage.setText(pageName != null ? pageName : "Facebook Page");
        try {
            // parseColor throws on a malformed color string, so a bad badge_color from the intent
            // falls back to the default color instead of crashing.
            txtPage.setBackgroundColor(Color.parseColor(badgeColor != null ? badgeColor : "#1877F2"));
        } catch (Exception e) {
            txtPage.setBackgroundColor(Color.parseColor("#1877F2"));
        }

        // Long-pressing the page or customer name copies it to the clipboard.
        txtPage.setOnLongClickListener(v -> { copyToClipboard("Page Name", txtPage.getText().toString()); return true; });
        txtSender.setOnLongClickListener(v -> { copyToClipboard("Customer Name", txtSender.getText().toString()); return true; });
        updateStatusButton();

        // The adapter must be attached before any thread JSON is applied, because applyThreadJson
        // calls notifyDataSetChanged on it.
        adapter = new MessageAdapter();
        listMessages.setAdapter(adapter);
        setupChatPullToRefresh();

        btnBack.setOnClickListener(v -> finish());
        btnSend.setOnClickListener(v -> sendReply());
        btnToggleStatus.setOnClickListener(v -> toggleStatus());
        btnQuickReply.setOnClickListener(v -> openQuickRepliesDialog());
        btnRemoveQrImage.setOnClickListener(v -> clearSelectedQrImage());
        btnFloatingFraudCheck.setOnClickListener(v -> openFraudCheckerDialog());
        btnLoadOlderMessages.setOnClickListener(v -> loadOlderThreadMessages());
        // Shows the "load older" button only while the list sits at its very first row with that
        // row's top edge fully visible, and only when the server reported older history.
        listMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (btnLoadOlderMessages == null) return;
                // An empty list or a missing first child also counts as at the top, so the button
                // can still appear before any rows are laid out.
                boolean atTop = (firstVisibleItem == 0 && (totalItemCount == 0 || listMessages.getChildAt(0) == null || listMessages.getChildAt(0).getTop() >= 0));
                btnLoadOlderMessages.setVisibility(hasOlderMessages && atTop ? View.VISIBLE : View.GONE);
            }
        });

        btnChatSearch.setOnClickListener(v -> toggleChatSearchBar());
        btnChatSearchClose.setOnClickListener(v -> closeChatSearchBar());
        btnChatSearchPrev.setOnClickListener(v -> stepChatSearch(-1));
        btnChatSearchNext.setOnClickListener(v -> stepChatSearch(1));
        // Each edit to the search box trims the query and recomputes matches, jumping to the
        // newest match.
        inputChatSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                chatSearchQuery = s.toString().trim();
                updateChatSearchMatches(true);
            }
        });

        // The preview tap reuses the full-screen viewer with message id and index 0, since a
        // quick-reply image belongs to no stored message.
        imgQrSelectedPreview.setOnClickListener(v -> {
            if (!selectedQrImageUrl.isEmpty()) {
                openFullImage(0, 0, selectedQrImageUrl);
            }
        });

        // The keyboard's send action submits the reply like the send button.
        inputReply.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) { sendReply(); return true; }
            return false;
        });
        // Typing in the reply box drives the inline quick-reply chips unless the change came from
        // applying a chip.
        inputReply.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (suppressQrSuggestOnce) {
                    suppressQrSuggestOnce = false;
                    return;
                }
                updateQuickReplySuggestions(s.toString());
            }
        });

        // Startup order: cached quick replies and the cached thread are shown first so the screen
        // is filled immediately, then a fresh thread load (marking it read and scrolling to the
        // bottom) and a quick-reply refresh run in the background.
        loadCachedQuickReplies();

        applyCachedThread();
        loadThread(true);
        prefetchQuickReplies();
    }

    /**
     * Fills cachedQuickReplies from the saved JSON, skipping non-object entries; a missing, empty
     * or unparsable cache leaves the list unchanged.
     */
    private void loadCachedQuickReplies() {
        String cached = session.getQuickRepliesCache();
        if (cached == null || cached.isEmpty()) return;
        try {
            JSONObject root = new JSONObject(cached);
            JSONArray arr = root.optJSONArray("quick_replies");
            if (arr != null) {
                cachedQuickReplies.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject qr = arr.optJSONObject(i);
                    if (qr != null) cachedQuickReplies.add(qr);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds up to six suggestion chips under the reply box from cachedQuickReplies, hiding the
     * strip when nothing qualifies.
     */
    private void updateQuickReplySuggestions(String typedRaw) {
        if (qrSuggestScroll == null || qrSuggestContainer == null) return;
        String typed = typedRaw == null ? "" : typedRaw.trim();
        // A leading slash is stripped, so "/th" and "th" search the same way.
        if (typed.startsWith("/")) typed = typed.substring(1).trim();
        String q = typed.toLowerCase(Locale.ROOT);
        // Queries shorter than two characters clear the strip; "t" shows nothing while "th" starts
        // matching.
        if (q.length() < 2 || cachedQuickReplies.isEmpty()) {
            qrSuggestContainer.removeAllViews();
            qrSuggestScroll.setVisibility(View.GONE);
            return;
        }

        List<JSONObject> prefixMatches = new ArrayList<>();
        List<JSONObject> containsMatches = new ArrayList<>();
        for (JSONObject item : cachedQuickReplies) {
            String title = item.optString("title", "").toLowerCase(Locale.ROOT);
            String cat = item.optString("category", "").toLowerCase(Locale.ROOT);
            String body = item.optString("reply_text", "").toLowerCase(Locale.ROOT);
            // Ranking: items whose title or reply text starts with the query come first, then
            // items containing it anywhere in title, category or reply text; each item lands in at
            // most one list, so none is shown twice.
            if (title.startsWith(q) || body.startsWith(q)) {
                prefixMatches.add(item);
            } else if (title.contains(q) || cat.contains(q) || body.contains(q)) {
                containsMatches.add(item);
            }
        }
        List<JSONObject> matched = new ArrayList<>(prefixMatches);
        matched.addAll(containsMatches);
        if (matched.isEmpty()) {
            qrSuggestContainer.removeAllViews();
            qrSuggestScroll.setVisibility(View.GONE);
            return;
        }

        qrSuggestContainer.removeAllViews();
        // Dimensions are given in dp and converted to pixels with the current display density.
        int padH = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, getResources().getDisplayMetrics()));
        int padV = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, getResources().getDisplayMetrics()));
        int marginR = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()));

        // Only the first six ranked matches become chips; with eight matches, two are dropped from
        // the end of the contains group first.
        int maxShown = Math.min(matched.size(), 6);
        for (int i = 0; i < maxShown; i++) {
            JSONObject qr = matched.get(i);
            final String replyText = qr.optString("reply_text", "");
            final String qrImg = qr.optString("image_url", "");
            final String title = qr.optString("title", "Quick Reply");
            // The API may send the literal text "null" for a missing image, so that is treated
            // like an empty URL.
            boolean hasImg = !qrImg.isEmpty() && !"null".equals(qrImg);
            String snippet = replyText.replace('\n', ' ').trim();
            // Chip snippets keep the first 30 characters of the single-line reply text and add an
            // ellipsis when longer.
            if (snippet.length() > 30) snippet = snippet.substring(0, 30) + "…";
            String label = "⚡ " + title + (hasImg ? " 📷" : "") + (snippet.isEmpty() ? "" : " • " + snippet);

            TextView chip = new TextView(this);
            chip.setText(label);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
            chip.setTextColor(Color.parseColor("#1E3A8A"));
            chip.setPadding(padH, padV, padH, padV);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#EFF6FF"));
            bg.setStroke(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics())), Color.parseColor("#BFDBFE"));
            bg.setCornerRadius(padH * 2);
            chip.setBackground(bg);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = marginR;
            chip.setLayoutParams(lp);
            // Tapping a chip replaces the reply text and attaches the image; the captured final
            // values keep each chip bound to its own item.
            chip.setOnClickListener(v -> applyQuickReplySelection(replyText, qrImg));
            qrSuggestContainer.addView(chip);
        }
        qrSuggestScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a quick reply picked from the chip strip: replaces the reply box text and moves the
     * cursor to its end, attaches the image if there is one, then hides the chips.
     */
    private void applyQuickReplySelection(String replyText, String qrImg) {
        if (replyText != null && !replyText.isEmpty() && !"null".equals(replyText)) {
            // Set before setText so the text watcher triggered by setText skips one suggestion
            // pass.
            suppressQrSuggestOnce = true;
            inputReply.setText(replyText);
            inputReply.setSelection(replyText.length());
        }
        if (qrImg != null && !qrImg.isEmpty() && !"null".equals(qrImg)) {
            selectedQrImageUrl = qrImg;
            qrImagePreviewBar.setVisibility(View.VISIBLE);
            ImageCache.loadInto(imgQrSelectedPreview, qrImg);
        }
        if (qrSuggestContainer != null) qrSuggestContainer.removeAllViews();
        if (qrSuggestScroll != null) qrSuggestScroll.setVisibility(View.GONE);
    }

    /**
     * Drops the attached quick-reply image so the next send goes out as text only.
     */
    private void clearSelectedQrImage() {
        selectedQrImageUrl = "";
        imgQrSelectedPreview.setImageDrawable(null);
        qrImagePreviewBar.setVisibility(View.GONE);
    }

    /**
     * Shows the last saved thread for this conversation without a network round trip; a missing or
     * corrupt cache is ignored and the live load fills the list instead.
     */
    private void applyCachedThread() {
        String cached = session.getThreadCache(conversationId);
        if (cached == null || cached.isEmpty()) return;
        try {
            applyThreadJson(new JSONObject(cached), true);
        } catch (Exception ignored) {}
    }

    /**
     * Marks the screen active, registers for new-message broadcasts and restarts the poll loop.
     */
    @Override protected void onResume() {
        super.onResume();
        isForeground = true;
        // Records this conversation as the open chat; onPause resets it to 0.
        SessionStore.setActiveChatConversationId(conversationId);
        // The flag prevents a second registration of the same receiver.
        if (!fcmReceiverRegistered) {
            IntentFilter filter = new IntentFilter("com.beautyflare.app.ACTION_NEW_MESSAGE");
            // The exported-flag overload of registerReceiver exists from API 33, so older releases
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(fcmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(fcmReceiver, filter);
            }
            fcmReceiverRegistered = true;
        }
        // Removing pending callbacks first keeps repeated resumes from starting several parallel
        // poll loops.
        mainHandler.removeCallbacks(pollTask);
        syncSingleThreadBackground();
        mainHandler.postDelayed(pollTask, 2000);
    }

    @Override protected void onPause() {
        super.onPause();
        isForeground = false;
        SessionStore.setActiveChatConversationId(0);
        // Unregisters only if registered; any exception from unregistering is swallowed and the
        // flag is reset anyway.
        if (fcmReceiverRegistered) {
            try { unregisterReceiver(fcmReceiver); } catch (Exception ignored) {}
            fcmReceiverRegistered = false;
        }
        mainHandler.removeCallbacks(pollTask);
    }

    /**
     * Fetches the quick-reply list, saves it to the session cache, and swaps it into
     * cachedQuickReplies on the main thread; a failed or non-ok response leaves the cached list as
     * it was.
     */
    private void prefetchQuickReplies() {
        executor.execute(() -> {
            String url = session.getServerUrl(getString(R.string.default_server_url));
            ApiClient.Result res = ApiClient.get(url, "/api/quick_replies.php", session.getToken());
            if (res.json == null || !res.json.optBoolean("ok", false)) return;
            session.saveQuickRepliesCache(res.json.toString());
            JSONArray arr = res.json.optJSONArray("quick_replies");
            if (arr == null) return;
            // The list swap is posted to the main thread because the chip builder and the dialog
            // filter read cachedQuickReplies there.
            mainHandler.post(() -> {
                cachedQuickReplies.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject qr = arr.optJSONObject(i);
                    if (qr != null) cachedQuickReplies.add(qr);
                }
            });
        });
    }

    /**
     * Opens a searchable quick-reply picker that starts from the cached list and refreshes it from
     * the server once shown.
     */
    private void openQuickRepliesDialog() {
        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_quick_replies);
        if (dlg.getWindow() != null) {
            // The dialog takes 94% of the screen width and 72% of its height.
            int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.94);
            int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.72);
            dlg.getWindow().setLayout(w, h);
        }

        EditText inputSearch = dlg.findViewById(R.id.inputQuickSearch);
        TextView txtEmpty = dlg.findViewById(R.id.txtQuickEmpty);
        ListView listQr = dlg.findViewById(R.id.listQuickReplies);
        Button btnClose = dlg.findViewById(R.id.btnCloseQuickReplies);

        // filtered is a copy that the adapter holds by reference, so applyFilter edits it in place
        // and then notifies the adapter.
        List<JSONObject> filtered = new ArrayList<>(cachedQuickReplies);
        QuickReplyAdapter qrAdapter = new QuickReplyAdapter(filtered);
        listQr.setAdapter(qrAdapter);
        txtEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);

        // Rebuilds filtered from cachedQuickReplies using case-insensitive substring matching on
        // title, category and reply text; an empty query keeps every item.
        Runnable applyFilter = () -> {
            String q = inputSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
            filtered.clear();
            for (JSONObject item : cachedQuickReplies) {
                if (q.isEmpty()) { filtered.add(item); continue; }
                String title = item.optString("title", "").toLowerCase(Locale.ROOT);
                String cat = item.optString("category", "").toLowerCase(Locale.ROOT);
                String body = item.optString("reply_text", "").toLowerCase(Locale.ROOT);
                if (title.contains(q) || cat.contains(q) || body.contains(q)) filtered.add(item);
            }
            qrAdapter.notifyDataSetChanged();
            txtEmpty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        };

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { applyFilter.run(); }
        });

        // Picking an item appends its text on a new line to any existing draft rather than
        // replacing it; a blank draft is replaced outright.
        listQr.setOnItemClickListener((parent, view, pos, id) -> {
            // Guards against a stale position if the list changed between layout and click.
            if (pos < 0 || pos >= filtered.size()) return;
            JSONObject selectedQr = filtered.get(pos);
            final String replyText = selectedQr.optString("reply_text", "");
            final String qrImg = selectedQr.optString("image_url", "");

            if (!replyText.isEmpty() && !"null".equals(replyText)) {
                String current = inputReply.getText().toString();
                String next = current.trim().isEmpty() ? replyText : (current + "\n" + replyText);
                inputReply.setText(next);
                inputReply.setSelection(next.length());
            }

            if (!qrImg.isEmpty() && !"null".equals(qrImg)) {
                selectedQrImageUrl = qrImg;
                qrImagePreviewBar.setVisibility(View.VISIBLE);
                ImageCache.loadInto(imgQrSelectedPreview, qrImg);
            }
            dlg.dismiss();
        });

        btnClose.setOnClickListener(v -> dlg.dismiss());
        dlg.show();

        // Refreshes the quick replies after the dialog is shown; when the response arrives, the
        // current filter is reapplied only if the dialog is still visible.
        executor.execute(() -> {
            String url = session.getServerUrl(getString(R.string.default_server_url));
            ApiClient.Result res = ApiClient.get(url, "/api/quick_replies.php", session.getToken());
            if (res.json == null || !res.json.optBoolean("ok", false)) return;
            session.saveQuickRepliesCache(res.json.toString());
            JSONArray arr = res.json.optJSONArray("quick_replies");
            if (arr == null) return;
            mainHandler.post(() -> {
                cachedQuickReplies.clear();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject qr = arr.optJSONObject(i);
                    if (qr != null) cachedQuickReplies.add(qr);
                }
                if (dlg.isShowing()) applyFilter.run();
            });
        });
    }

    /**
     * The button offers the opposite of the current status: "Resolve" while open, "Reopen" for any
     * other value.
     */
    private void updateStatusButton() {
        btnToggleStatus.setText("open".equals(currentStatus) ? "Resolve" : "Reopen");
    }

    /**
     * Treats the list as near the bottom when the last visible position is within two rows of the
     * end; with 20 rows, a last visible position of 18 or 19 counts. An empty thread always
     * counts.
     */
    private boolean isNearBottom() {
        if (messages.isEmpty()) return true;
        int lastVisible = listMessages.getLastVisiblePosition();
        return lastVisible >= adapter.getCount() - 2;
    }

    /**
     * Posted to the list so the selection happens after the adapter's new rows are laid out.
     */
    private void scrollToBottom() {
        listMessages.post(() -> {
            int count = adapter.getCount();
            if (count > 0) listMessages.setSelection(count - 1);
        });
    }

    /**
     * Detects a downward drag starting at the list top and, once released past about 68 dp, runs a
     * thread load that also asks the server to sync from Facebook.
     */
    private void setupChatPullToRefresh() {
        final int pullThresholdPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 68f, getResources().getDisplayMetrics()));
        // Returning false from every branch leaves the ListView's own scrolling and clicks intact.
        listMessages.setOnTouchListener((v, event) -> {
            if (isRefreshingChat) return false;
            // The list counts as at the top when it has no rows or its first row is fully visible.
            boolean atTop = (listMessages.getChildCount() == 0 ||
                    (listMessages.getFirstVisiblePosition() == 0 && listMessages.getChildAt(0).getTop() >= 0));
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pullStartY = atTop ? event.getRawY() : -1f;
                    pullTriggered = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // If the drag began mid-list and the list reaches the top during the move, the
                    // start point is taken from there instead.
                    if (pullStartY < 0f && atTop) pullStartY = event.getRawY();
                    if (pullStartY >= 0f && atTop) {
                        float dy = event.getRawY() - pullStartY;
                        // The status bar appears after 25 pixels of drag; passing the threshold
                        // arms the refresh, and dragging back under it disarms it.
                        if (dy > 25f) {
                            pullChatBar.setVisibility(View.VISIBLE);
                            if (dy > pullThresholdPx) {
                                pullTriggered = true;
                                txtChatPullStatus.setText("Release to sync latest messages...");
                            } else {
                                pullTriggered = false;
                                txtChatPullStatus.setText("Pull down to refresh...");
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A release when armed starts the sync and keeps the bar visible until the
                    // response arrives; otherwise the bar is hidden unless a refresh is still
                    // running.
                    if (pullTriggered) {
                        isRefreshingChat = true;
                        txtChatPullStatus.setText("Syncing messages...");
                        loadThread(false, true);
                    } else if (!isRefreshingChat) {
                        pullChatBar.setVisibility(View.GONE);
                    }
                    pullStartY = -1f;
                    pullTriggered = false;
                    break;
            }
            return false;
        });
    }

    /**
     * Default thread load without the extra server-side sync.
     */
    private void loadThread(boolean forceScrollBottom) {
        loadThread(forceScrollBottom, false);
    }

    /**
     * Fetches the thread on the executor and applies it on the main thread. forceScrollBottom also
     * asks the server to mark the conversation read and forces a scroll to the newest row;
     * forceSyncFb adds sync_fb=1.
     */
    private void loadThread(boolean forceScrollBottom, boolean forceSyncFb) {
        executor.execute(() -> {
            String url = session.getServerUrl(getString(R.string.default_server_url));
            String path = "/api/inbox.php?action=thread&conversation_id=" + conversationId + "&mark_read=" + (forceScrollBottom ? "1" : "0") + (forceSyncFb ? "&sync_fb=1" : "");
            ApiClient.Result res = ApiClient.get(url, path, session.getToken());
            mainHandler.post(() -> {
                // Pull-to-refresh state is cleared before the success check so a failed sync still
                // hides the bar and re-enables the gesture.
                if (forceSyncFb) { isRefreshingChat = false; pullChatBar.setVisibility(View.GONE); }
                if (res.json == null || !res.json.optBoolean("ok", false)) return;
                // Only ok responses are cached, so applyCachedThread never restores a failed
                // reply.
                session.saveThreadCache(conversationId, res.json.toString());
                applyThreadJson(res.json, forceScrollBottom);
            });
        });
    }

    /**
     * Updates status and avatar from the conversation object, then rebuilds messages unless the
     * messages array is unchanged since the last call.
     */
    private void applyThreadJson(JSONObject root, boolean forceScrollBottom) {
        JSONObject conv = root.optJSONObject("conversation");
        if (conv != null) {
            currentStatus = conv.optString("status", "open");
            updateStatusButton();
            String av = conv.optString("sender_avatar", "");
            String serverUrlForChatHead = session.getServerUrl(getString(R.string.default_server_url));
            ImageCache.loadAvatar(imgChatAvatar, conversationId, av, serverUrlForChatHead, session.getToken());
        }
        // A response without has_older_messages keeps the previous value rather than resetting it.
        hasOlderMessages = root.optBoolean("has_older_messages", hasOlderMessages);

        JSONArray arr = root.optJSONArray("messages");
        // A missing messages array fingerprints as "[]", so repeated responses without one are
        // also skipped.
        String fp = arr != null ? arr.toString() : "[]";
        if (fp.equals(lastThreadFingerprint)) return;

        // Measured before the list changes: if the user was reading older rows, new data does not
        // pull them to the bottom.
        boolean shouldScroll = forceScrollBottom || isNearBottom();
        lastThreadFingerprint = fp;
        messages.clear();
        // Older pages are placed before the latest page; the server page is expected to start
        // after the oldest row it returns.
        if (!olderPrependedMessages.isEmpty()) {
            messages.addAll(olderPrependedMessages);
        }
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m != null) messages.add(m);
            }
        }
        adapter.notifyDataSetChanged();
        // While a search is active the match list is recomputed instead of scrolling, because
        // positions may have shifted; updateChatSearchMatches(false) leaves the scroll where it
        // is.
        if (!chatSearchQuery.isEmpty()) updateChatSearchMatches(false);
        else if (shouldScroll) scrollToBottom();

        // Downloads the images of the newly applied page into the image cache ahead of display.
        if (arr != null && arr.length() > 0) {
            String srv = session.getServerUrl(getString(R.string.default_server_url));
            ImageCache.prefetchThreadImages(arr, srv, session.getToken());
        }
    }

    /**
     * Requests the page before the oldest loaded row, identified by its id and sent_at, and
     * prepends it while keeping the current row on screen.
     */
    private void loadOlderThreadMessages() {
        // Ignored while a request is running or when there is no row to page back from.
        if (loadingOlderMessages || messages.isEmpty()) return;
        loadingOlderMessages = true;
        btnLoadOlderMessages.setEnabled(false);
        btnLoadOlderMessages.setText("Loading older messages...");

        JSONObject oldest = messages.get(0);
        final int beforeId = oldest.optInt("id", 0);
        final String beforeSentAt = oldest.optString("sent_at", "");

        executor.execute(() -> {
            String url = session.getServerUrl(getString(R.string.default_server_url));
            String encTime = "";
            // The timestamp is URL-encoded because it can contain spaces and colons; if encoding
            // fails, an empty before_sent_at is sent.
            try { encTime = URLEncoder.encode(beforeSentAt, StandardCharsets.UTF_8.name()); } catch (Exception ignored) {}
            String path = "/api/inbox.php?action=load_older_messages&conversation_id=" + conversationId
                    + "&before_id=" + beforeId + "&before_sent_at=" + encTime;
            ApiClient.Result res = ApiClient.get(url, path, session.getToken());

            mainHandler.post(() -> {
                // The button is restored before the result is checked so both failure and success
                // leave it usable.
                loadingOlderMessages = false;
                btnLoadOlderMessages.setEnabled(true);
                btnLoadOlderMessages.setText("↑ Load Older Messages");

                if (res.json == null || !res.json.optBoolean("ok", false)) {
                    Toast.makeText(this, "Could not load older messages", Toast.LENGTH_SHORT).show();
                    return;
                }
                hasOlderMessages = res.json.optBoolean("has_more", false);
                JSONArray olderArr = res.json.optJSONArray("messages");
                // An empty page ends paging: the flag is cleared and the button hidden even if
                // has_more said otherwise.
                if (olderArr == null || olderArr.length() == 0) {
                    hasOlderMessages = false;
                    Toast.makeText(this, "Reached the beginning of conversation", Toast.LENGTH_SHORT).show();
                    btnLoadOlderMessages.setVisibility(View.GONE);
                    return;
                }

                // Saves the first visible row and its pixel offset so the view can be restored
                // after rows are inserted above it.
                int prevPos = listMessages.getFirstVisiblePosition();
                View firstChild = listMessages.getChildAt(0);
                int topOffset = firstChild != null ? firstChild.getTop() : 0;

                List<JSONObject> batch = new ArrayList<>();
                for (int i = 0; i < olderArr.length(); i++) {
                    JSONObject om = olderArr.optJSONObject(i);
                    if (om != null) batch.add(om);
                }
                // The batch is stored in both lists; olderPrependedMessages keeps it across later
                // thread refreshes, which rebuild messages from scratch.
                olderPrependedMessages.addAll(0, batch);
                messages.addAll(0, batch);
                adapter.notifyDataSetChanged();
                // Shifting the saved position by the batch size keeps the same row under the
                // user's finger; with first visible 3 at top -20 and a batch of 20, row 23 is
                // selected at offset -20.
                listMessages.setSelectionFromTop(prevPos + batch.size(), topOffset);
                btnLoadOlderMessages.setVisibility(hasOlderMessages ? View.VISIBLE : View.GONE);

                String srv = session.getServerUrl(getString(R.string.default_server_url));
                ImageCache.prefetchThreadImages(olderArr, srv, session.getToken());
            });
        });
    }

    /**
     * Sends the typed text and any attached quick-reply image, showing a "sending" placeholder row
     * until the server answers.
     */
    private void sendReply() {
        String text = inputReply.getText().toString().trim();
        // The image URL is captured before clearSelectedQrImage runs below, so the request still
        // carries it.
        final String attUrlToSend = selectedQrImageUrl;
        // Nothing is sent when both the text and the attachment are empty.
        if (text.isEmpty() && attUrlToSend.isEmpty()) return;

        final JSONObject tempMsg = new JSONObject();
        try {
            tempMsg.put("direction", "outgoing");
            tempMsg.put("message_text", text);
            if (!attUrlToSend.isEmpty()) {
                tempMsg.put("attachment_url", attUrlToSend);
                tempMsg.put("attachment_type", "image");
            }
            tempMsg.put("delivery_status", "sending");
            // The empty sent_at plus the "sending" status make the adapter show "Sending..."
            // instead of a time.
            tempMsg.put("sent_at", "");
        } catch (Exception ignored) {}

        // The placeholder goes into pendingMessages, not messages, so a thread refresh arriving
        // meanwhile cannot wipe it out.
        pendingMessages.add(tempMsg);
        adapter.notifyDataSetChanged();
        scrollToBottom();
        inputReply.setText("");
        clearSelectedQrImage();

        executor.execute(() -> {
            try {
                String url = session.getServerUrl(getString(R.string.default_server_url));
                JSONObject body = new JSONObject();
                body.put("conversation_id", conversationId);
                body.put("message_text", text);
                if (!attUrlToSend.isEmpty()) body.put("attachment_url", attUrlToSend);

                ApiClient.Result res = ApiClient.post(url, "/api/reply.php", body, session.getToken());
                mainHandler.post(() -> {
                    // The placeholder is removed in every outcome before the response is examined.
                    pendingMessages.remove(tempMsg);
                    // A 401 means the token is no longer accepted, so the stored auth is cleared
                    // and the screen closes.
                    if (res.statusCode == 401) { session.clearAuth(); finish(); return; }

                    // When the server returns a message object, it is appended right away, even if
                    // ok is false; the error dialog then reports why delivery failed.
                    if (res.json != null && res.json.has("message")) {
                        JSONObject savedMsg = res.json.optJSONObject("message");
                        if (savedMsg != null) messages.add(savedMsg);
                        // Clearing the fingerprint forces the next thread load to rebuild the list
                        // even if its array matches the previous one, replacing the locally
                        // appended row with the server's copy.
                        lastThreadFingerprint = "";
                        adapter.notifyDataSetChanged();
                        scrollToBottom();
                        if (!res.json.optBoolean("ok", false)) {
                            String fbErr = res.json.optString("error", "Facebook delivery failed");
                            new AlertDialog.Builder(this).setTitle("Facebook Delivery Error").setMessage(fbErr).setPositiveButton("OK", null).show();
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                        // Without a message object, the client error text is shown, or the HTTP
                        // status code when there is none.
                        String err = (res.error != null && !res.error.isEmpty()) ? res.error : "Failed to send (HTTP " + res.statusCode + ")";
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    pendingMessages.remove(tempMsg);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(this, "Send error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Asks the server to flip the conversation status and shows the status it returns; failed
     * requests and exceptions change nothing on screen.
     */
    private void toggleStatus() {
        executor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "toggle_status");
                body.put("conversation_id", conversationId);
                String url = session.getServerUrl(getString(R.string.default_server_url));
                ApiClient.Result res = ApiClient.post(url, "/api/inbox.php", body, session.getToken());
                mainHandler.post(() -> {
                    if (res.json != null && res.json.optBoolean("ok", false)) {
                        // The server decides the new status; if it omits one, the current status
                        // is kept.
                        currentStatus = res.json.optString("status", currentStatus);
                        updateStatusButton();
                        Toast.makeText(this, "Marked " + currentStatus, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Runs a thread fetch with sync_fb=1 on the single sync worker, at most once every eight
     * seconds and never while one is still running.
     */
    private void syncSingleThreadBackground() {
        if (conversationId <= 0) return;
        if (threadBgSyncRunning) return;

        long now = System.currentTimeMillis();
        // Throttle: called every two seconds by the poll loop, it proceeds only when at least 8000
        // ms have passed since the last start, so roughly every fourth poll triggers a sync.
        if (now - lastThreadBgSyncAt < 8000) return;

        threadBgSyncRunning = true;
        // Timestamp and running flag are set before the task is queued, so a call arriving
        // immediately after sees the sync as already taken.
        lastThreadBgSyncAt = now;

        threadSyncExecutor.execute(() -> {
            String url = session.getServerUrl(getString(R.string.default_server_url));
            String path = "/api/inbox.php?action=thread&conversation_id=" + conversationId + "&mark_read=0&sync_fb=1";
            ApiClient.Result res = ApiClient.get(url, path, session.getToken());
            threadBgSyncRunning = false;
            if (res.json == null || !res.json.optBoolean("ok", false)) return;

            mainHandler.post(() -> {
                // Cache write and apply both happen on the main thread, in the same way loadThread
                // handles its results.
                session.saveThreadCache(conversationId, res.json.toString());
                applyThreadJson(res.json, false);
            });
        });
    }

    /**
     * Converts a UTC "yyyy-MM-dd HH:mm:ss" timestamp to the device's zone, showing only the time
     * for messages from the current day and adding month and day otherwise. Null or blank input
     * gives an empty string.
     */
    private static String formatLocalTime(String utcStr) {
        if (utcStr == null || utcStr.trim().isEmpty()) return "";
        try {
            SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = inFmt.parse(utcStr.trim());
            if (d == null) return utcStr;
            Calendar now = Calendar.getInstance();
            Calendar msg = Calendar.getInstance();
            msg.setTime(d);
            // Both calendars use the default time zone, so "same day" is judged by the local date,
            // not the UTC one.
            boolean sameDay = now.get(Calendar.YEAR) == msg.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == msg.get(Calendar.DAY_OF_YEAR);
            SimpleDateFormat outFmt = new SimpleDateFormat(sameDay ? "hh:mm a" : "MMM d, hh:mm a", Locale.getDefault());
            outFmt.setTimeZone(TimeZone.getDefault());
            return outFmt.format(d);
        } catch (Exception ignored) {}
        // On a parse failure, strings of 16 or more characters yield characters 11 to 15, which in
        // the expected layout are the hour and minute; shorter strings are returned unchanged.
        return utcStr.length() >= 16 ? utcStr.substring(11, 16) : utcStr;
    }

    /**
     * Badge text: one word gives its first two letters, two or more words give the first letter of
     * each of the first two, so "ab cd ef" gives "AC" and "x" gives "X"; blank input gives "?".
     */
    private static String initials(String name) {
        String[] parts = (name == null ? "" : name.trim()).split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return "?";
        if (parts.length == 1) return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
        return (parts[0].substring(0, 1) + parts[1].substring(0, 1)).toUpperCase();
    }

    /**
     * Copies non-blank text and confirms with a toast; blank text or a missing clipboard service
     * does nothing.
     */
    private void copyToClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null && text != null && !text.trim().isEmpty()) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(this, label + " copied", Toast.LENGTH_SHORT).show();
        }
    }

    // ── Inline photo ──────────────────────────────────────────────────────────

    private void bindInlinePhoto(final ImageView imgView, final TextView retryLabel,
                                  final int msgId, final int idx, final String url,
                                  final String serverUrl) {
        // Shows the photo view, makes a tap open the full-screen viewer, and loads the image
        // through the cache; on failure the optional retry label offers a tap that hides itself
        // and binds again from the start.
        imgView.setVisibility(View.VISIBLE);
        imgView.setOnClickListener(v -> openFullImage(msgId, idx, url));
        ImageCache.loadMessageImage(imgView, msgId, idx, url, serverUrl, session.getToken(),
                () -> {
                    if (retryLabel != null) {
                        retryLabel.setVisibility(View.VISIBLE);
                        retryLabel.setText("Photo failed to load • Tap to retry");
                        retryLabel.setOnClickListener(v -> {
                            retryLabel.setVisibility(View.GONE);
                            bindInlinePhoto(imgView, retryLabel, msgId, idx, url, serverUrl);
                        });
                    }
                });
    }

    // ── Full-screen photo viewer ──────────────────────────────────────────────

    private void openFullImage(int msgId, int idx, String url) {
        // Builds a full-screen black viewer in code: the image fills the screen, with a centered
        // spinner, a centered retry message and a close button at the top end.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        final ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tapping the image itself also closes the viewer.
        iv.setOnClickListener(v -> dlg.dismiss());
        root.addView(iv);

        final ProgressBar spinner = new ProgressBar(this);
        FrameLayout.LayoutParams spLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        spinner.setLayoutParams(spLp);
        root.addView(spinner);

        final TextView txtErr = new TextView(this);
        FrameLayout.LayoutParams errLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        txtErr.setLayoutParams(errLp);
        txtErr.setText("Could not load photo • Tap to retry");
        txtErr.setTextColor(Color.WHITE);
        txtErr.setTextSize(14f);
        txtErr.setVisibility(View.GONE);
        root.addView(txtErr);

        final int padH = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, getResources().getDisplayMetrics()));
        final int padV = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics()));
        final int topM = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28f, getResources().getDisplayMetrics()));
        final int rightM = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics()));
        TextView btnClose = new TextView(this);
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        closeLp.topMargin = topM;
        closeLp.rightMargin = rightM;
        btnClose.setLayoutParams(closeLp);
        btnClose.setText("✕ Close");
        btnClose.setTextColor(Color.WHITE);
        btnClose.setTextSize(14f);
        btnClose.setPadding(padH, padV, padH, padV);
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(Color.parseColor("#990F172A"));
        closeBg.setCornerRadius(padH * 2);
        btnClose.setBackground(closeBg);
        btnClose.setOnClickListener(v -> dlg.dismiss());
        root.addView(btnClose);

        final String serverUrl = session.getServerUrl(getString(R.string.default_server_url));

        // Uses an already cached bitmap when there is one; otherwise shows the spinner and loads,
        // ending with either the image or the retry message.
        final Runnable loadAction = new Runnable() {
            @Override public void run() {
                Bitmap cached = ImageCache.getCachedMessage(msgId, idx, url);
                if (cached != null) {
                    iv.setImageBitmap(cached);
                    iv.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.GONE);
                    txtErr.setVisibility(View.GONE);
                    return;
                }
                spinner.setVisibility(View.VISIBLE);
                txtErr.setVisibility(View.GONE);
                ImageCache.loadMessageImageWithCallbacks(iv, msgId, idx, url, serverUrl, session.getToken(),
                        () -> { spinner.setVisibility(View.GONE); txtErr.setVisibility(View.GONE); },
                        () -> { spinner.setVisibility(View.GONE); txtErr.setVisibility(View.VISIBLE); });
            }
        };
        // Tapping the error message reruns the same load.
        txtErr.setOnClickListener(v -> loadAction.run());

        dlg.setContentView(root);
        dlg.show();
        // The first load starts after show, so the views are already on screen when the callbacks
        // change their visibility.
        loadAction.run();
    }

    /**
     * Acts as a toggle: a visible bar is closed; otherwise the bar opens, takes focus and recounts
     * matches without scrolling.
     */
    private void toggleChatSearchBar() {
        if (chatSearchBar.getVisibility() == View.VISIBLE) { closeChatSearchBar(); return; }
        chatSearchBar.setVisibility(View.VISIBLE);
        inputChatSearch.requestFocus();
        updateChatSearchMatches(false);
    }

    /**
     * Clears the query before setText so the text watcher that setText fires computes no matches;
     * the final notify removes any highlights from visible rows.
     */
    private void closeChatSearchBar() {
        chatSearchQuery = "";
        chatMatchIndices.clear();
        chatMatchCursor = -1;
        inputChatSearch.setText("");
        txtChatSearchCount.setText("0/0");
        chatSearchBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Recomputes which adapter positions contain the query, including pending rows, and resets the
     * cursor to the newest match when scrollToLatest is set or the oldest otherwise.
     */
    private void updateChatSearchMatches(boolean scrollToLatest) {
        chatMatchIndices.clear();
        chatMatchCursor = -1;
        String q = chatSearchQuery.toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) {
            int total = adapter.getCount();
            for (int i = 0; i < total; i++) {
                // getItem covers positions past messages.size() by reading pendingMessages, so
                // every counted position returns a row.
                JSONObject m = (JSONObject) adapter.getItem(i);
                String body = m.optString("message_text", "").toLowerCase(Locale.ROOT);
                if (body.contains(q)) chatMatchIndices.add(i);
            }
        }
        if (!chatMatchIndices.isEmpty()) {
            // With three matches, typing selects the third (shown "3/3") and scrolls to it;
            // opening the bar selects the first ("1/3") and leaves the scroll alone.
            chatMatchCursor = scrollToLatest ? chatMatchIndices.size() - 1 : 0;
            txtChatSearchCount.setText((chatMatchCursor + 1) + "/" + chatMatchIndices.size());
            if (scrollToLatest) listMessages.setSelection(chatMatchIndices.get(chatMatchCursor));
        } else {
            txtChatSearchCount.setText("0/0");
        }
        // Rebinds rows so highlights and the active-match color follow the new matches.
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the cursor by delta with wrap-around; with three matches, stepping back from the first
     * gives (0 - 1 + 3) % 3 = 2, the last match.
     */
    private void stepChatSearch(int delta) {
        if (chatMatchIndices.isEmpty()) return;
        int n = chatMatchIndices.size();
        chatMatchCursor = (chatMatchCursor + delta + n) % n;
        txtChatSearchCount.setText((chatMatchCursor + 1) + "/" + n);
        listMessages.setSelection(chatMatchIndices.get(chatMatchCursor));
        adapter.notifyDataSetChanged();
    }

    /**
     * Captures an 11-digit number starting with 01 and a digit from 3 to 9, ignoring an optional
     * "88" or "+88" before it.
     */
    private static final Pattern BD_PHONE_PATTERN = Pattern.compile("(?:\\+?88)?(01[3-9][0-9]{8})");

    /**
     * Gathers distinct phone numbers from message texts, newest message first; the LinkedHashSet
     * drops repeats while keeping first-seen order.
     */
    private List<String> extractDetectedBdPhones() {
        Set<String> found = new LinkedHashSet<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            String body = messages.get(i).optString("message_text", "");
            if (body.isEmpty()) continue;
            // Spaces and hyphens are removed before matching, so "+88 019-1234-5678" becomes
            // "+8801912345678" and yields "01912345678".
            String normalizedText = body.replaceAll("[\\s-]+", "");
            Matcher m = BD_PHONE_PATTERN.matcher(normalizedText);
            while (m.find()) found.add(m.group(1));
        }
        return new ArrayList<>(found);
    }

    /**
     * Collects the customer name, detected phone numbers and the newest incoming text of at least
     * ten trimmed characters, passes them to the helper sheet, and puts any tracking text it
     * returns into the reply box.
     */
    private void openFraudCheckerDialog() {
        String lastIncomingAddr = "";
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject m = messages.get(i);
            if ("incoming".equals(m.optString("direction", ""))) {
                String txt = m.optString("message_text", "").trim();
                if (txt.length() >= 10) { lastIncomingAddr = txt; break; }
            }
        }
        PathaoSheetHelper.show(this, session, executor, mainHandler,
                conversationId, txtSender.getText().toString(),
                extractDetectedBdPhones(), lastIncomingAddr,
                trackingText -> {
                    inputReply.setText(trackingText);
                    inputReply.setSelection(trackingText.length());
                });
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; when none can open it, a toast is shown
     * instead of crashing.
     */
    private void openUrlExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open attachment URL", Toast.LENGTH_SHORT).show();
        }
    }

    // Accepts either a JSON array of URLs or a single plain URL.
    private static List<String> parseAttachmentUrls(String raw) {
        // Blank input or the literal text "null" gives an empty list.
        List<String> urls = new ArrayList<>();
        if (raw == null || raw.trim().isEmpty() || "null".equals(raw)) return urls;
        String trimmed = raw.trim();
        // Text starting with "[" is read as a JSON array, skipping blank and "null" entries; if it
        // fails to parse, the whole trimmed text falls through and is kept as one URL.
        if (trimmed.startsWith("[")) {
            try {
                JSONArray arr = new JSONArray(trimmed);
                for (int i = 0; i < arr.length(); i++) {
                    String u = arr.optString(i, "").trim();
                    if (!u.isEmpty() && !"null".equals(u)) urls.add(u);
                }
                return urls;
            } catch (Exception ignored) {}
        }
        urls.add(trimmed);
        return urls;
    }

    /**
     * Decides whether an attachment should be shown inline: the declared type wins, then file
     * extensions in the URL.
     */
    private static boolean isLikelyImage(String attType, String url) {
        if ("image".equalsIgnoreCase(attType) || "sticker".equalsIgnoreCase(attType)) return true;
        if ("video".equalsIgnoreCase(attType) || "audio".equalsIgnoreCase(attType)) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        // Non-image extensions are checked before image ones, so a URL containing both ".pdf" and
        // ".jpg" is treated as a non-image.
        if (lower.contains(".mp4") || lower.contains(".mov") || lower.contains(".mp3")
                || lower.contains(".m4a") || lower.contains(".ogg")
                || lower.contains(".pdf") || lower.contains(".zip") || lower.contains(".docx"))
            return false;
        // URLs on the two listed hosts count as images even without a file extension; anything
        // unrecognized is not an image.
        return lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".png")
                || lower.contains(".webp") || lower.contains(".gif")
                || lower.contains("fbcdn.net") || lower.contains("fbsbx.com");
    }

    // ── View holder ───────────────────────────────────────────────────────────

    private static class MsgViewHolder {
        LinearLayout container;
        LinearLayout bubble;
        ImageView imgPhoto;
        LinearLayout extraImages;
        TextView txtAttachment;
        TextView txtBody;
        TextView txtMeta;
    }

    // ── Message adapter ───────────────────────────────────────────────────────

    private class MessageAdapter extends BaseAdapter {
        @Override public int getCount() {
            // With 10 stored rows and 2 pending, the count is 12 and position 11 returns pending
            // row 1.
            return messages.size() + pendingMessages.size();
        }
        @Override public Object getItem(int position) {
            if (position < messages.size()) return messages.get(position);
            return pendingMessages.get(position - messages.size());
        }
        /**
         * Ids are positions, so they shift when older rows are prepended.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MsgViewHolder h;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChatActivity.this)
                        .inflate(R.layout.item_message, parent, false);
                h = new MsgViewHolder();
                h.container = convertView.findViewById(R.id.msgRowContainer);
                h.bubble = convertView.findViewById(R.id.msgBubbleWrapper);
                h.imgPhoto = convertView.findViewById(R.id.imgMsgPhoto);
                // Round the photo corners and give it a placeholder background so the
                // view is never a blank white box while loading.
                GradientDrawable imgBg = new GradientDrawable();
                imgBg.setColor(Color.parseColor("#E2E8F0"));
                imgBg.setCornerRadius(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 14f, getResources().getDisplayMetrics()));
                h.imgPhoto.setBackground(imgBg);
                // Clipping to the outline lets the rounded background shape clip the photo's
                // corners.
                h.imgPhoto.setClipToOutline(true);
                h.extraImages = convertView.findViewById(R.id.msgExtraImages);
                h.txtAttachment = convertView.findViewById(R.id.txtMsgAttachment);
                h.txtBody = convertView.findViewById(R.id.txtMsgBody);
                h.txtMeta = convertView.findViewById(R.id.txtMsgMeta);
                convertView.setTag(h);
            } else {
                h = (MsgViewHolder) convertView.getTag();
            }

            JSONObject m = (JSONObject) getItem(position);
            // A missing direction counts as incoming, so the row aligns to the start with the
            // incoming bubble.
            boolean isOutgoing = "outgoing".equals(m.optString("direction", "incoming"));
            h.container.setGravity(isOutgoing ? Gravity.END : Gravity.START);
            h.bubble.setBackgroundResource(isOutgoing ? R.drawable.bg_bubble_out : R.drawable.bg_bubble_in);
            int textColor = Color.parseColor(isOutgoing ? "#FFFFFF" : "#0F172A");
            h.txtBody.setTextColor(textColor);
            h.txtAttachment.setTextColor(textColor);

            final int msgId = m.optInt("id", 0);
            String rawAtt = m.optString("attachment_url", "");
            String attType = m.optString("attachment_type", "");
            List<String> attUrls = parseAttachmentUrls(rawAtt);

            // Reset all views to default state (essential for view recycling)
            h.imgPhoto.setVisibility(View.GONE);
            // Clears click handlers and extra photos left over from the row's previous message
            // before binding the new one.
            h.imgPhoto.setOnClickListener(null);
            h.extraImages.removeAllViews();
            h.extraImages.setVisibility(View.GONE);
            h.txtAttachment.setVisibility(View.GONE);
            h.txtAttachment.setOnClickListener(null);

            if (!attUrls.isEmpty()) {
                String firstUrl = attUrls.get(0);
                String serverUrl = session.getServerUrl(getString(R.string.default_server_url));
                // Only the first URL decides image versus file; for images it binds with index 0
                // and the row's label as its retry control.
                if (isLikelyImage(attType, firstUrl)) {
                    bindInlinePhoto(h.imgPhoto, h.txtAttachment, msgId, 0, firstUrl, serverUrl);
                    // Show additional photos (index 1+)
                    if (attUrls.size() > 1) {
                        h.extraImages.setVisibility(View.VISIBLE);
                        int wPx = Math.round(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 230f, getResources().getDisplayMetrics()));
                        int hPx = Math.round(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 190f, getResources().getDisplayMetrics()));
                        int marginPx = Math.round(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics()));
                        // Each additional URL gets a new 230 x 190 dp view with its own index and
                        // no retry label, so a failed extra photo offers no retry.
                        for (int idx = 1; idx < attUrls.size(); idx++) {
                            final String extraUrl = attUrls.get(idx);
                            final ImageView iv = new ImageView(ChatActivity.this);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wPx, hPx);
                            lp.bottomMargin = marginPx;
                            iv.setLayoutParams(lp);
                            iv.setBackgroundColor(Color.parseColor("#E2E8F0"));
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            h.extraImages.addView(iv);
                            bindInlinePhoto(iv, null, msgId, idx, extraUrl, serverUrl);
                        }
                    }
                } else {
                    // Non-image attachments show a link labeled with the uppercased type, for
                    // example "Open VIDEO Attachment", or "Attachment" when the type is empty or
                    // "null".
                    String label = (!attType.isEmpty() && !"null".equals(attType))
                            ? attType.toUpperCase(Locale.ROOT) : "Attachment";
                    h.txtAttachment.setVisibility(View.VISIBLE);
                    h.txtAttachment.setText("Open " + label + " Attachment");
                    h.txtAttachment.setOnClickListener(v -> openUrlExternal(firstUrl));
                }
            }

            String text = m.optString("message_text", "");
            // A message that has attachments but no text hides the body entirely rather than
            // showing an empty bubble line.
            if (text.isEmpty() && !attUrls.isEmpty()) {
                h.txtBody.setVisibility(View.GONE);
            } else {
                h.txtBody.setVisibility(View.VISIBLE);
                h.txtBody.setTextIsSelectable(true);
                // Highlights every case-insensitive occurrence of the query; the row at the
                // current match cursor gets a different background color from other matches.
                if (!chatSearchQuery.isEmpty()) {
                    SpannableString ss = new SpannableString(text);
                    String lowerText = text.toLowerCase(Locale.ROOT);
                    String lowerQ = chatSearchQuery.toLowerCase(Locale.ROOT);
                    boolean isActiveMatch = (chatMatchCursor >= 0 && chatMatchCursor < chatMatchIndices.size()
                            && chatMatchIndices.get(chatMatchCursor) == position);
                    int bgColor = Color.parseColor(isActiveMatch ? "#FB923C" : "#FEF08A");
                    int idx = 0;
                    // Searching resumes at the end of each match, so matches never overlap and the
                    // loop always advances, since the query is non-empty here.
                    while ((idx = lowerText.indexOf(lowerQ, idx)) >= 0) {
                        // Clamped because lowercasing can change the string's length, which could
                        // push the end past the original text.
                        int end = Math.min(text.length(), idx + lowerQ.length());
                        ss.setSpan(new BackgroundColorSpan(bgColor), idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#0F172A")), idx, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        idx = end;
                    }
                    h.txtBody.setText(ss);
                } else {
                    h.txtBody.setText(text);
                }
            }

            // Long press on the container or the meta line copies the text, or the first
            // attachment URL when there is no text.
            h.bubble.setOnLongClickListener(null);
            final String copyText = !text.isEmpty() ? text : attUrls.isEmpty() ? "" : attUrls.get(0);
            h.txtMeta.setOnLongClickListener(v -> { copyToClipboard("Message", copyText); return true; });
            h.container.setOnLongClickListener(v -> { copyToClipboard("Message", copyText); return true; });

            String deliv = m.optString("delivery_status", "");
            // Pending rows show "Sending..." instead of a time.
            if ("sending".equals(deliv)) {
                h.txtMeta.setText("Sending...");
            } else {
                String rawTime = m.optString("sent_at", "");
                String shortTime = formatLocalTime(rawTime);
                StringBuilder meta = new StringBuilder(shortTime);
                // Outgoing rows add who replied (labelled Admin only for the "admin" role,
                // Moderator for any other role) and the delivery state, with the server's error
                // text when delivery failed.
                if (isOutgoing) {
                    String repName = m.optString("replied_by_name", "");
                    String repRole = m.optString("replied_by_role", "");
                    if (!repName.isEmpty() && !"null".equals(repName)) {
                        String rTag = "admin".equals(repRole) ? "Admin" : "Moderator";
                        meta.append(" • ").append(repName).append(" (").append(rTag).append(")");
                    }
                    if ("sent".equals(deliv)) meta.append(" • Sent to FB");
                    else if ("simulated".equals(deliv)) meta.append(" • Demo");
                    else if ("failed".equals(deliv)) {
                        String errMsg = m.optString("error_message", "");
                        meta.append(" • Failed");
                        if (!errMsg.isEmpty() && !"null".equals(errMsg)) meta.append(": ").append(errMsg);
                    }
                }
                h.txtMeta.setText(meta.toString());
            }
            return convertView;
        }
    }

    // ── Quick reply adapter ───────────────────────────────────────────────────

    private class QuickReplyAdapter extends BaseAdapter {
        private final List<JSONObject> items;
        QuickReplyAdapter(List<JSONObject> items) { this.items = items; }
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int pos) { return items.get(pos); }
        /**
         * Uses the item's "id" field as its row id, falling back to the position when the field is
         * missing.
         */
        @Override public long getItemId(int pos) { return items.get(pos).optInt("id", pos); }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Recycled rows are reused, but child views are looked up on each bind, since this
            // adapter keeps no holder.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(ChatActivity.this).inflate(R.layout.item_quick_reply, parent, false);
            JSONObject item = items.get(pos);
            ImageView imgThumb = v.findViewById(R.id.imgQrThumb);
            TextView txtTitle = v.findViewById(R.id.txtQrTitle);
            TextView txtCat   = v.findViewById(R.id.txtQrCategory);
            TextView txtBody  = v.findViewById(R.id.txtQrBody);
            String imgUrl = item.optString("image_url", "");
            // Hides the thumbnail and clears its drawable when there is no image, so a recycled
            // row does not show the previous item's picture.
            if (!imgUrl.isEmpty() && !"null".equals(imgUrl)) {
                imgThumb.setVisibility(View.VISIBLE);
                ImageCache.loadInto(imgThumb, imgUrl);
            } else {
                imgThumb.setVisibility(View.GONE);
                imgThumb.setImageDrawable(null);
            }
            txtTitle.setText(item.optString("title", "Quick Reply"));
            txtCat.setText(item.optString("category", "General"));
            String bodyText = item.optString("reply_text", "");
            // An item with an image but no text shows a placeholder label instead of an empty
            // body.
            txtBody.setText(bodyText.isEmpty() && !imgUrl.isEmpty() ? "[Image Quick Reply]" : bodyText);
            return v;
        }
    }
}
