/*
 * The courier sheet opened from the chat's fraud-check button. It shows the customer name, the
 * phone numbers found in the thread (tap one to pick it, or type one), the address taken from the
 * newest long incoming message and a cash amount. "Check Fraud" asks the server for the courier
 * record of the phone; "Create Order" books a courier order and hands the tracking text back to
 * the chat. Requests run on the chat's executor and results come back through its main handler.
 */
package com.ralvatia.fbunified;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class PathaoSheetHelper {

    public interface Callback {
        void onOrderCreated(String trackingText);
    }

    public static void show(Activity activity, SessionStore session, ExecutorService executor, Handler mainHandler,
                            int conversationId, String customerName, List<String> phones,
                            String lastIncomingText, Callback cb) {
        String serverUrl = session.getServerUrl(activity.getString(R.string.default_server_url));
        String token = session.getToken();
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, activity.getResources().getDisplayMetrics()));

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, pad / 2);
        EditText inputName = field(activity, box, "Customer name", customerName, InputType.TYPE_CLASS_TEXT);
        EditText inputPhone = field(activity, box, "Phone (01XXXXXXXXX)", phones.isEmpty() ? "" : phones.get(0), InputType.TYPE_CLASS_PHONE);
        for (String phone : phones) {
            TextView pick = new TextView(activity);
            pick.setText("📞 " + phone);
            pick.setTextColor(Color.parseColor("#1877F2"));
            pick.setPadding(0, pad / 4, 0, pad / 4);
            pick.setOnClickListener(v -> inputPhone.setText(phone));
            box.addView(pick);
        }
        EditText inputAddress = field(activity, box, "Address", lastIncomingText, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        EditText inputAmount = field(activity, box, "Cash to collect (BDT)", "", InputType.TYPE_CLASS_NUMBER);
        TextView txtResult = new TextView(activity);
        txtResult.setPadding(0, pad / 2, 0, pad / 2);
        box.addView(txtResult);
        Button btnCheck = new Button(activity);
        btnCheck.setText("Check Fraud");
        box.addView(btnCheck);
        Button btnCreate = new Button(activity);
        btnCreate.setText("Create Order");
        box.addView(btnCreate);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Fraud Check & Courier Order")
                .setView(scroll)
                .setNegativeButton("Close", null)
                .create();

        btnCheck.setOnClickListener(v -> {
            String phone = inputPhone.getText().toString().trim();
            if (phone.isEmpty()) {
                txtResult.setText("Enter a phone number first.");
                return;
            }
            txtResult.setText("Checking " + phone + "...");
            executor.execute(() -> {
                JSONObject body = new JSONObject();
                try { body.put("phone", phone); } catch (Exception ignored) { }
                ApiClient.Result res = ApiClient.post(serverUrl, "/api/courier.php?action=fraud_check", body, token);
                mainHandler.post(() -> {
                    if (res.json != null && res.json.optBoolean("ok", false)) {
                        txtResult.setText(phone + "\nTotal orders: " + res.json.optInt("total", 0)
                                + "\nDelivered: " + res.json.optInt("delivered", 0)
                                + "\nCancelled: " + res.json.optInt("cancelled", 0)
                                + "\nSuccess: " + res.json.optInt("success_ratio", 0) + "%");
                    } else {
                        txtResult.setText(errorText(res));
                    }
                });
            });
        });

        btnCreate.setOnClickListener(v -> {
            String phone = inputPhone.getText().toString().trim();
            if (phone.isEmpty()) {
                txtResult.setText("Enter a phone number first.");
                return;
            }
            btnCreate.setEnabled(false);
            txtResult.setText("Creating order...");
            JSONObject body = new JSONObject();
            try {
                body.put("conversation_id", conversationId);
                body.put("name", inputName.getText().toString().trim());
                body.put("phone", phone);
                body.put("address", inputAddress.getText().toString().trim());
                body.put("amount", inputAmount.getText().toString().trim());
            } catch (Exception ignored) { }
            executor.execute(() -> {
                ApiClient.Result res = ApiClient.post(serverUrl, "/api/courier.php?action=create_order", body, token);
                mainHandler.post(() -> {
                    btnCreate.setEnabled(true);
                    if (res.json != null && res.json.optBoolean("ok", false)) {
                        dialog.dismiss();
                        cb.onOrderCreated("Your order has been booked. Tracking ID: " + res.json.optString("consignment_id", ""));
                    } else {
                        txtResult.setText(errorText(res));
                    }
                });
            });
        });
        dialog.show();
    }

    private static EditText field(Activity activity, LinearLayout box, String hint, String text, int inputType) {
        EditText e = new EditText(activity);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setText(text);
        box.addView(e);
        return e;
    }

    private static String errorText(ApiClient.Result res) {
        return res.error.isEmpty() ? "Request failed (HTTP " + res.statusCode + ")" : res.error;
    }
}
