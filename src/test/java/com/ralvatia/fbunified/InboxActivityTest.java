/*
 * Drives InboxActivity under Robolectric against the server from AppTestBase. It checks the
 * conversation list, filter chips, sync banner, search, paging, menu actions, chat and login
 * hand-off, the poll service start and the update check. Each test signs in, builds the activity
 * through start(), then polls with waitFor until asynchronous loads reach the adapter. Helpers
 * read adapter rows as JSONObject and read a TextView only while it is shown. Popup-menu items are
 * fired by id on the last PopupMenu that Robolectric recorded.
 */
package com.ralvatia.fbunified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class InboxActivityTest extends AppTestBase {

    /**
     * setup() runs create, start, resume and visible, so the first load begins at once; the cache
     * test uses create() alone instead.
     */
    private InboxActivity start() {
        return Robolectric.buildActivity(InboxActivity.class).setup().get();
    }

    private static ListView list(InboxActivity a) {
        return a.findViewById(R.id.listConversations);
    }

    private static JSONObject row(InboxActivity a, int i) {
        // Rows are the adapter items themselves, cast to JSONObject; index 0 is the top of the
        // list.
        return (JSONObject) list(a).getAdapter().getItem(i);
    }

    private static String shown(InboxActivity a, int id) {
        TextView t = a.findViewById(id);
        // Returns an empty string when the view or any parent is hidden, so banner checks can
        // compare exact strings without a separate visibility assertion.
        return t.isShown() ? t.getText().toString() : "";
    }

    private static int avatarColor(View rowView) {
        // The cast requires the row to give the avatar a GradientDrawable background;
        // getDefaultColor reads the default state of its ColorStateList.
        return ((GradientDrawable) rowView.findViewById(R.id.txtAvatar).getBackground()).getColor().getDefaultColor();
    }

    private void menu(int itemId) {
        // Acts on whichever PopupMenu was shown last, so the more-menu button must be clicked
        // first. The listener is called directly with the item found by id.
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(itemId));
    }

    private void openMenu(InboxActivity a, int itemId) {
        a.findViewById(R.id.btnMoreMenu).performClick();
        menu(itemId);
    }

    @Test
    public void listShowsConversationsBadgesAndFiltersByChips() throws Exception {
        // Starts from an empty feed so the expected counts come from the stored data alone.
        writeFeed("[]");
        signIn();
        InboxActivity a = start();
        // The first page holds 50 rows, and conversation id 1 must be at the top.
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        assertEquals(1, row(a, 0).getInt("id"));
        assertEquals("16", shown(a, R.id.txtHeaderUnread));
        LinearLayout pages = a.findViewById(R.id.chipPagesContainer);
        // Chip labels carry unread counts: child 0 is the all-pages chip and child 2 is the Skin
        // Care BD chip.
        assertEquals("All Pages (16)", ((TextView) pages.getChildAt(0)).getText().toString());
        assertEquals("Skin Care BD (4)", ((TextView) pages.getChildAt(2)).getText().toString());
        // getView with a null convertView inflates a fresh row, so its badges and avatar can be
        // read without the ListView laying it out.
        View rowView = list(a).getAdapter().getView(0, null, list(a));
        assertEquals("3", ((TextView) rowView.findViewById(R.id.txtUnreadBadge)).getText().toString());
        assertEquals("Glow Beauty", ((TextView) rowView.findViewById(R.id.txtPageBadge)).getText().toString());
        assertEquals("Nusrat Islam", row(a, 1).getString("sender_name"));
        // Rows 0 and 1 must get different avatar colours, pinned here to exact values.
        assertEquals(Color.parseColor("#10B981"), avatarColor(rowView));
        assertEquals(Color.parseColor("#F59E0B"), avatarColor(list(a).getAdapter().getView(1, null, list(a))));
        assertFalse(a.findViewById(R.id.txtSyncNotice).isShown());

        // Filters combine: the page chip narrows the list to 18 rows, then status chip 2 keeps
        // only the 3 resolved rows of that page.
        pages.getChildAt(2).performClick();
        waitFor("page filter", () -> list(a).getAdapter().getCount() == 18);
        for (int i = 0; i < 18; i++) assertEquals("Skin Care BD", row(a, i).getString("page_name"));
        LinearLayout statuses = a.findViewById(R.id.chipStatusContainer);
        statuses.getChildAt(2).performClick();
        waitFor("status filter", () -> list(a).getAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertEquals("resolved", row(a, i).getString("status"));
            assertEquals("Skin Care BD", row(a, i).getString("page_name"));
        }
    }

    @Test
    public void recreatedInboxPaintsCachedListBeforeServer() throws Exception {
        writeFeed("[]");
        signIn();
        ActivityController<InboxActivity> first = Robolectric.buildActivity(InboxActivity.class).setup();
        waitFor("list", () -> list(first.get()).getAdapter().getCount() == 50);
        // Destroying the first activity and stopping the server means the second activity can only
        // get its rows from a cache.
        first.pause().stop().destroy();
        server.stop();
        // Only create() runs, and the count is read without waitFor, so the 50 rows must already
        // be in the adapter when onCreate returns.
        InboxActivity again = Robolectric.buildActivity(InboxActivity.class).create().get();
        assertEquals(50, list(again).getAdapter().getCount());
        assertEquals("Ayesha Akter", row(again, 0).getString("sender_name"));
    }

    @Test
    public void bannerShowsSyncErrorOrDemoMode() throws Exception {
        // A sync_error on page 1 must appear in the banner, prefixed by that page's name.
        editData(d -> d.getJSONArray("pages").getJSONObject(1).put("sync_error", "Token expired"));
        signIn();
        InboxActivity a = start();
        waitFor("error banner", () -> shown(a, R.id.txtSyncNotice).equals("FB Sync Error: Skin Care BD: Token expired"));
        // Clearing the error and disconnecting both pages switches the banner to demo mode, which
        // names the server URL.
        editData(d -> {
            d.getJSONArray("pages").getJSONObject(1).put("sync_error", "");
            d.getJSONArray("pages").getJSONObject(0).put("connected", false);
            d.getJSONArray("pages").getJSONObject(1).put("connected", false);
        });
        InboxActivity b = start();
        waitFor("demo banner", () -> shown(b, R.id.txtSyncNotice).startsWith("Demo Mode (" + server.baseUrl() + ")"));
    }

    @Test
    public void searchIsDebouncedAndFiltersOnServer() throws Exception {
        signIn();
        InboxActivity a = start();
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        ((EditText) a.findViewById(R.id.inputSearch)).setText("rafi");
        // advance(300) lets the debounce delay pass so the query is sent. Results must be a
        // non-empty strict subset of the 50 rows, all from senders whose names start with Rafi.
        advance(300);
        waitFor("search", () -> list(a).getAdapter().getCount() > 0 && list(a).getAdapter().getCount() < 50);
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            assertTrue(row(a, i).getString("sender_name").startsWith("Rafi"));
        }
    }

    @Test
    public void scrollingToTheEndLoadsMore() throws Exception {
        signIn();
        InboxActivity a = start();
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        // Selecting the last of the 50 rows and populating the items lets the list reach its end,
        // which requests the next page of 5 rows, for 55 in total.
        list(a).setSelection(49);
        shadowOf(list(a)).populateItems();
        waitFor("more", () -> list(a).getAdapter().getCount() == 55);
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (int i = 0; i < 55; i++) ids.add(row(a, i).getInt("id"));
        // 55 distinct ids show that the appended page repeated no rows.
        assertEquals(55, ids.size());

        // A page asked for before a reload replaced the list is not appended to the new list.
        InboxActivity b = start();
        waitFor("list", () -> list(b).getAdapter().getCount() == 50);
        // Menu item 4 loads older history, which reloads the list to 55 threads. The sleeps give
        // that reload and the scroll-triggered request time to finish before the count is read.
        openMenu(b, 4);
        waitFor("older history", () -> ShadowToast.getTextOfLatestToast().startsWith("Loaded 55"));
        Thread.sleep(500);
        list(b).setSelection(49);
        shadowOf(list(b)).populateItems();
        Thread.sleep(500);
        // Exactly 55 distinct ids mean the page requested during the reload was dropped rather
        // than appended.
        waitFor("reload", () -> list(b).getAdapter().getCount() == 55);
        ids.clear();
        for (int i = 0; i < 55; i++) ids.add(row(b, i).getInt("id"));
        assertEquals(55, ids.size());
    }

    @Test
    public void manualSyncImportsFeedAndToasts() throws Exception {
        writeFeed("[]");
        signIn();
        InboxActivity a = start();
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        // The new feed entry targets conversation 9, so after the sync that conversation moves to
        // the top with the feed text as its preview.
        writeFeed("[{\"feed_id\":\"n1\",\"conversation_id\":9,\"message_text\":\"New from FB\"}]");
        // Menu item 1 is manual sync; running it a second time finds nothing new and says so.
        openMenu(a, 1);
        waitFor("toast", () -> "Synced 1 new message(s)!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("row", () -> row(a, 0).optString("last_message_preview").equals("New from FB"));
        assertEquals(9, row(a, 0).getInt("id"));
        openMenu(a, 1);
        waitFor("up to date", () -> "Inbox is up to date".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void olderHistoryImportsOlderFeedEntries() throws Exception {
        signIn();
        InboxActivity a = start();
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        openMenu(a, 4);
        // The toast must report 55 threads and 2 messages. The server must then return a message
        // mentioning Sylhet for conversation 4 before the given id and time.
        waitFor("toast", () -> "Loaded 55 older thread(s), 2 message(s)".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(get("/api/inbox.php?action=load_older_messages&conversation_id=4&before_id=999&before_sent_at=2026-12-01")
                .getJSONArray("messages").getJSONObject(0).getString("message_text").contains("Sylhet"));
    }

    @Test
    public void longPressCopiesAndTapOpensChat() throws Exception {
        signIn();
        InboxActivity a = start();
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        // The long-press listener is called directly with a null view; dialog item 1 copies the
        // sender name to the clipboard.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(row(a, 0).getString("sender_name"), cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Other activities may have started first, so intents are drained until the ChatActivity
        // one. It must carry the row's id and sender name.
        list(a).performItemClick(null, 0, 0);
        Intent chat = shadowOf(a).getNextStartedActivity();
        while (chat != null && !chat.getComponent().getClassName().endsWith("ChatActivity")) chat = shadowOf(a).getNextStartedActivity();
        assertEquals(row(a, 0).getInt("id"), chat.getIntExtra("conversation_id", 0));
        assertEquals(row(a, 0).getString("sender_name"), chat.getStringExtra("sender_name"));
    }

    @Test
    public void logoutEndsSessionAndLoginUsesAnotherServer() throws Exception {
        // Two sign-ins create two sessions. Only the second token, which the activity uses, must
        // be revoked by logout.
        String other = signIn().getToken();
        String own = signIn().getToken();
        InboxActivity a = start();
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        // Menu item 3 logs out. waitFor polls the server data until one session is left and treats
        // a read error as not yet.
        openMenu(a, 3);
        waitFor("server logout", () -> { try { return data().getJSONObject("sessions").length() == 1; } catch (Exception e) { return false; } });
        String path = "/api/inbox.php?action=list";
        assertEquals(401, ApiClient.get(server.baseUrl(), path, own).statusCode);
        assertEquals(200, ApiClient.get(server.baseUrl(), path, other).statusCode);
        // Logout must also clear the local session, finish the inbox and open LoginActivity with
        // the server field editable and prefilled.
        assertFalse(new SessionStore(app).isLoggedIn());
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().endsWith("LoginActivity")) next = shadowOf(a).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        EditText field = login.findViewById(R.id.inputServerUrl);
        assertTrue(field.isEnabled());
        assertEquals(server.baseUrl(), field.getText().toString());
    }

    @Test
    public void startsPollServiceWhenPushIsNotConfigured() throws Exception {
        signIn();
        start();
        // Started services are drained until MessagePollService, which must start when push is not
        // configured.
        Intent svc = shadowOf(app).getNextStartedService();
        while (svc != null && !svc.getComponent().getClassName().endsWith("MessagePollService")) svc = shadowOf(app).getNextStartedService();
        assertEquals(MessagePollService.class.getName(), svc.getComponent().getClassName());
    }

    @Test
    public void updateCheckOffersNewerVersionDownload() throws Exception {
        // The server advertises version_code 2, named 1.1, so the check at start must show a
        // dialog naming 1.1.
        editData(d -> d.getJSONObject("app_version").put("version_code", 2).put("version_name", "1.1"));
        signIn();
        InboxActivity a = start();
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(dlg).getTitle().toString());
        assertTrue(shadowOf(dlg).getMessage().toString().contains("1.1"));
        // Accepting starts an ACTION_VIEW intent for the APK under the server's downloads path;
        // advance(0) runs pending main-thread work first.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
        Intent view = shadowOf(a).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(a).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/downloads/app-release.apk", view.getDataString());
    }

    @Test
    public void manualUpdateCheckSaysUpToDate() throws Exception {
        signIn();
        InboxActivity a = start();
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        // With the seeded version the check at start shows no dialog; menu item 2 reruns the check
        // and toasts the result.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        openMenu(a, 2);
        waitFor("toast", () -> "App is up to date".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedUpdateCheckAtStartShowsNothing() throws Exception {
        // Without app_version the update check fails. The check at start must stay silent, while
        // the manual check reports the failure.
        editData(d -> d.remove("app_version"));
        signIn();
        InboxActivity a = start();
        waitFor("list", () -> list(a).getAdapter().getCount() == 50);
        // The sleep and advance(0) give the check at start time to finish and its callbacks time
        // to run, before the test asserts that nothing appeared.
        Thread.sleep(300);
        advance(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());
        openMenu(a, 2);
        waitFor("toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Update check failed: "));
    }
}
