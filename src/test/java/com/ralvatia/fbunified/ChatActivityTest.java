package com.ralvatia.fbunified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatActivityTest extends AppTestBase {

    private ChatActivity open(int convId) throws Exception {
        signIn();
        Intent i = new Intent(app, ChatActivity.class).putExtra("conversation_id", convId)
                .putExtra("sender_name", "Ayesha Akter").putExtra("status", "open");
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        waitFor("thread", () -> count(a) > 0);
        return a;
    }

    private static ListView list(ChatActivity a) {
        return a.findViewById(R.id.listMessages);
    }

    private static int count(ChatActivity a) {
        return list(a).getAdapter().getCount();
    }

    private static JSONObject msg(ChatActivity a, int i) {
        return (JSONObject) list(a).getAdapter().getItem(i);
    }

    private static EditText reply(ChatActivity a) {
        return a.findViewById(R.id.inputReply);
    }

    private JSONArray serverThread(int convId) throws Exception {
        return get("/api/inbox.php?action=thread&mark_read=0&conversation_id=" + convId).getJSONArray("messages");
    }

    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void threadShowsNewestPageAndMarksRead() throws Exception {
        ChatActivity a = open(1);
        waitFor("10 messages", () -> count(a) == 10);
        assertEquals("House 12, Road 5, Dhanmondi, Dhaka", msg(a, 9).getString("message_text"));
        assertEquals(0, get("/api/inbox.php?action=list&search=Ayesha").getJSONArray("conversations").getJSONObject(0).getInt("unread_count"));
        assertEquals("Resolve", ((Button) a.findViewById(R.id.btnToggleStatus)).getText().toString());
    }

    @Test
    public void loadOlderAddsEarlierMessagesAbove() throws Exception {
        ChatActivity a = open(1);
        waitFor("10 messages", () -> count(a) == 10);
        list(a).setSelection(0);
        shadowOf(list(a)).populateItems();
        assertTrue(a.findViewById(R.id.btnLoadOlderMessages).isShown());
        a.findViewById(R.id.btnLoadOlderMessages).performClick();
        waitFor("older", () -> count(a) == 14);
        assertEquals("Earlier message 1", msg(a, 0).getString("message_text"));
        assertEquals("Earlier message 5", msg(a, 4).getString("message_text"));
        assertFalse(a.findViewById(R.id.btnLoadOlderMessages).isShown());
    }

    @Test
    public void textReplyIsStoredAndShownEmptyOneIsNotSent() throws Exception {
        writeFeed("[]");
        ChatActivity a = open(2);
        int before = serverThread(2).length();
        a.findViewById(R.id.btnSend).performClick();
        reply(a).setText("   ");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals(before, count(a));

        reply(a).setText("  We have it in stock ");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals("", reply(a).getText().toString());
        waitFor("reply shown", () -> "simulated".equals(msg(a, count(a) - 1).optString("delivery_status")));
        JSONArray thread = serverThread(2);
        assertEquals(before + 1, thread.length());
        JSONObject saved = thread.getJSONObject(thread.length() - 1);
        assertEquals("We have it in stock", saved.getString("message_text"));
        assertEquals("outgoing", saved.getString("direction"));
        assertEquals("Mod", saved.getString("replied_by_name"));
    }

    @Test
    public void replyRejectedByServerShowsItsError() throws Exception {
        ChatActivity a = open(2);
        editData(d -> d.getJSONArray("conversations").getJSONObject(1).put("id", 999));
        reply(a).setText("Hello");
        a.findViewById(R.id.btnSend).performClick();
        waitFor("toast", () -> "Conversation not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void quickReplyFromDialogSendsTextAndImage() throws Exception {
        ChatActivity a = open(2);
        a.findViewById(R.id.btnQuickReply).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ListView qrList = dlg.findViewById(R.id.listQuickReplies);
        waitFor("replies", () -> qrList.getAdapter().getCount() == 3);
        ((EditText) dlg.findViewById(R.id.inputQuickSearch)).setText("catalog");
        assertEquals(1, qrList.getAdapter().getCount());
        qrList.performItemClick(null, 0, 0);
        assertEquals("Here is our latest catalogue.", reply(a).getText().toString());
        assertTrue(a.findViewById(R.id.qrImagePreviewBar).isShown());
        a.findViewById(R.id.btnSend).performClick();
        waitFor("sent", () -> msg(a, count(a) - 1).optString("attachment_url").endsWith("/img/quick-reply.png"));
        JSONObject saved = serverThread(2).getJSONObject(serverThread(2).length() - 1);
        assertEquals("Here is our latest catalogue.", saved.getString("message_text"));
        assertEquals(server.baseUrl() + "/img/quick-reply.png", saved.getString("attachment_url"));
    }

    @Test
    public void typingShowsQuickReplyChipsAndTapFillsReply() throws Exception {
        ChatActivity a = open(2);
        waitFor("replies cached", () -> !new SessionStore(app).getQuickRepliesCache().isEmpty());
        advance(0);
        reply(a).setText("deliv");
        LinearLayout chips = a.findViewById(R.id.qrSuggestContainer);
        assertTrue(a.findViewById(R.id.qrSuggestScroll).isShown());
        assertEquals(2, chips.getChildCount());
        chips.getChildAt(0).performClick();
        assertEquals("Delivery takes 2-3 days inside Dhaka, 3-5 days outside.", reply(a).getText().toString());
        assertFalse(a.findViewById(R.id.qrSuggestScroll).isShown());
    }

    @Test
    public void threadSearchStepsThroughMatches() throws Exception {
        ChatActivity a = open(1);
        waitFor("10 messages", () -> count(a) == 10);
        a.findViewById(R.id.btnChatSearch).performClick();
        ((EditText) a.findViewById(R.id.inputChatSearch)).setText("earlier");
        TextView counter = a.findViewById(R.id.txtChatSearchCount);
        assertEquals("4/4", counter.getText().toString());
        a.findViewById(R.id.btnChatSearchNext).performClick();
        assertEquals("1/4", counter.getText().toString());
        a.findViewById(R.id.btnChatSearchPrev).performClick();
        a.findViewById(R.id.btnChatSearchPrev).performClick();
        assertEquals("3/4", counter.getText().toString());
        a.findViewById(R.id.btnChatSearchClose).performClick();
        assertEquals("0/0", counter.getText().toString());
    }

    @Test
    public void resolveAndReopenChangeServerStatus() throws Exception {
        ChatActivity a = open(2);
        Button b = a.findViewById(R.id.btnToggleStatus);
        for (String expected : new String[]{"resolved", "open"}) {
            b.performClick();
            waitFor(expected, () -> ("Marked " + expected).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(expected, get("/api/inbox.php?action=thread&conversation_id=2").getJSONObject("conversation").getString("status"));
            advance(2100);
            waitFor("button", () -> b.getText().toString().equals(expected.equals("open") ? "Resolve" : "Reopen"));
        }
    }

    @Test
    public void photoBubbleLoadsAndOpensViewerFailingOneRetries() throws Exception {
        ChatActivity a = open(1);
        waitFor("10 messages", () -> count(a) == 10);
        ListView lv = list(a);
        View photoRow = lv.getAdapter().getView(4, null, lv);
        View failRow = lv.getAdapter().getView(6, null, lv);
        ImageView photo = photoRow.findViewById(R.id.imgMsgPhoto);
        waitFor("bitmap", () -> photo.getDrawable() instanceof BitmapDrawable);
        photo.performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        ImageView full = null;
        for (View v : all(viewer.getWindow().getDecorView())) if (v instanceof ImageView) full = (ImageView) v;
        assertTrue(full.getDrawable() instanceof BitmapDrawable);

        TextView retry = failRow.findViewById(R.id.txtMsgAttachment);
        waitFor("retry label", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Photo failed to load • Tap to retry", retry.getText().toString());
        Files.copy(new File(imgDir, "photo.png").toPath(), new File(imgDir, "missing.png").toPath());
        advance(61_000);
        retry.performClick();
        ImageView failed = failRow.findViewById(R.id.imgMsgPhoto);
        waitFor("retried bitmap", () -> failed.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void fraudSheetChecksPhoneAndBooksOrderIntoReply() throws Exception {
        ChatActivity a = open(1);
        waitFor("10 messages", () -> count(a) == 10);
        a.findViewById(R.id.btnFloatingFraudCheck).performClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        List<Button> buttons = new ArrayList<>();
        TextView result = null;
        for (View v : all(sheet.getWindow().getDecorView())) {
            if (v instanceof EditText) fields.add((EditText) v);
            else if (v instanceof Button && ((Button) v).getText().length() > 0 && !"Close".contentEquals(((Button) v).getText())) buttons.add((Button) v);
            else if (v instanceof TextView && fields.size() == 4 && result == null) result = (TextView) v;
        }
        assertEquals("Ayesha Akter", fields.get(0).getText().toString());
        assertEquals("01712345678", fields.get(1).getText().toString());
        assertEquals("House 12, Road 5, Dhanmondi, Dhaka", fields.get(2).getText().toString());
        TextView out = result;
        buttons.get(0).performClick();
        waitFor("record", () -> out.getText().toString().contains("Success: 66%"));
        assertTrue(out.getText().toString().contains("Total orders: 3\nDelivered: 2\nCancelled: 1"));

        fields.get(1).setText("");
        buttons.get(1).performClick();
        assertEquals("Enter a phone number first.", out.getText().toString());
        fields.get(1).setText("01712345678");
        fields.get(3).setText("850");
        buttons.get(1).performClick();
        waitFor("booked", () -> reply(a).getText().toString().startsWith("Your order has been booked. Tracking ID: DT"));
        assertFalse(sheet.isShowing());
        JSONArray orders = data().getJSONArray("courier_orders");
        assertEquals(5, orders.length());
        assertTrue(reply(a).getText().toString().endsWith(orders.getJSONObject(4).getString("consignment_id")));
        assertEquals("850", orders.getJSONObject(4).getString("amount"));
    }

    @Test
    public void phonesAndAttachmentsAreParsedFromMessages() throws Exception {
        writeFeed("[]");
        editData(d -> {
            JSONArray m = d.getJSONArray("messages");
            m.put(new JSONObject().put("id", 500).put("conversation_id", 2).put("direction", "incoming").put("sent_at", "2026-12-21 09:00:00")
                    .put("message_text", "call 8801912345678 or +88 018-1234-5678, not 01212345678").put("attachment_url", "")
                    .put("attachment_type", ""));
            m.put(new JSONObject().put("id", 501).put("conversation_id", 2).put("direction", "incoming").put("sent_at", "2026-12-21 09:01:00")
                    .put("message_text", "").put("attachment_url", "[\"/img/photo.png\",\"/img/avatar.png\"]").put("attachment_type", ""));
            m.put(new JSONObject().put("id", 502).put("conversation_id", 2).put("direction", "incoming").put("sent_at", "2026-12-21 09:02:00")
                    .put("message_text", "").put("attachment_url", "https://cdn.example/clip.mp4").put("attachment_type", "video"));
        });
        ChatActivity a = open(2);
        waitFor("messages", () -> count(a) >= 3);
        ListView lv = list(a);
        View gallery = lv.getAdapter().getView(count(a) - 2, null, lv);
        assertEquals(1, ((LinearLayout) gallery.findViewById(R.id.msgExtraImages)).getChildCount());
        assertTrue(gallery.findViewById(R.id.imgMsgPhoto).getVisibility() == View.VISIBLE);
        View video = lv.getAdapter().getView(count(a) - 1, null, lv);
        TextView link = video.findViewById(R.id.txtMsgAttachment);
        assertEquals("Open VIDEO Attachment", link.getText().toString());
        link.performClick();
        assertEquals("https://cdn.example/clip.mp4", shadowOf(a).getNextStartedActivity().getDataString());

        a.findViewById(R.id.btnFloatingFraudCheck).performClick();
        List<String> phones = new ArrayList<>();
        for (View v : all(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())) {
            if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().startsWith("📞 ")) {
                phones.add(((TextView) v).getText().toString().substring(3));
            }
        }
        assertEquals(List.of("01912345678", "01812345678"), phones);
    }
}
