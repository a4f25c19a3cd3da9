/*
 * Signs a user in against the server and hands off to the inbox. When SessionStore already holds a
 * token, the form is skipped and InboxActivity opens at once. Otherwise the sign-in button calls
 * attemptLogin, which checks the input, normalizes the server URL and posts the credentials on a
 * background thread. Back on the UI thread it either saves the session and opens the inbox, or
 * shows an error. The button stays disabled while a request is running.
 */
package com.ralvatia.fbunified;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    private Button btnSignIn;
    private EditText inputEmail;
    private EditText inputPassword;
    private EditText inputServerUrl;
    private SessionStore session;
    private TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.session = new SessionStore(this);
        // Returning right after openInbox matters: on this path setContentView is never called, so
        // the view fields stay unassigned.
        if (this.session.isLoggedIn()) {
            openInbox();
            return;
        }
        setContentView(R.layout.activity_login);
        // Passing null applies only the inset padding, with no keyboard callback.
        WindowInsetsHelper.applySystemBarAndImeInsets(findViewById(R.id.rootLogin), null);
        this.inputServerUrl = findViewById(R.id.inputServerUrl);
        this.inputEmail = findViewById(R.id.inputEmail);
        this.inputPassword = findViewById(R.id.inputPassword);
        this.txtError = findViewById(R.id.txtLoginError);
        this.btnSignIn = findViewById(R.id.btnSignIn);
        // The field is prefilled with the saved server, or the default_server_url resource when
        // none is saved; attemptLogin reads the field.
        String savedServer = this.session.getServerUrl(getString(R.string.default_server_url));
        this.inputServerUrl.setText(savedServer);
        this.btnSignIn.setOnClickListener(v -> {
            attemptLogin();
        });
    }

    private void attemptLogin() {
        String server = this.inputServerUrl.getText().toString().trim();
        final String email = this.inputEmail.getText().toString().trim();
        // The email is trimmed but the password is left as typed, so leading or trailing spaces
        // stay part of it.
        final String password = this.inputPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            showError("Please enter Email and Password.");
            return;
        }
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            server = "https://" + server;
            // Only the scheme-prefixed form is written back to the field; the slash-stripped value
            // built below is not shown there.
            this.inputServerUrl.setText(server);
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        final String serverUrl = server;
        this.txtError.setVisibility(View.GONE);
        // Disabling the button stops a second tap from starting a parallel request. Each path back
        // to the UI thread enables it again.
        this.btnSignIn.setEnabled(false);
        this.btnSignIn.setText("Signing in...");
        // The network call runs off the main thread. Results go back through runOnUiThread because
        // views may only be touched on the main thread.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", password);
                body.put("device_name", Build.MODEL);
                String fcmToken = this.session.getFcmToken();
                // The FCM token is sent only when one was saved earlier; an empty string means
                // none.
                if (!fcmToken.isEmpty()) {
                    body.put("fcm_token", fcmToken);
                }
                ApiClient.Result res = ApiClient.post(serverUrl, "/api/mobile_auth.php", body, null);
                runOnUiThread(() -> {
                    this.btnSignIn.setEnabled(true);
                    this.btnSignIn.setText("Sign In");
                    // Success needs a parsed JSON body with ok set to true. Anything else,
                    // including an HTTP 200 without ok, falls through to the error message.
                    if (res.json != null && res.json.optBoolean("ok", false)) {
                        String token = res.json.optString("token", "");
                        JSONObject user = res.json.optJSONObject("user");
                        // Without a user object, the typed email becomes the name and moderator
                        // becomes the role.
                        String name = user != null ? user.optString("name", email) : email;
                        String role = user != null ? user.optString("role", "moderator") : "moderator";
                        this.session.saveSession(serverUrl, token, name, role);
                        this.session.setFcmConfigured(res.json.optBoolean("fcm_configured", false));
                        // This runs after saveSession, so the SessionStore passed in already holds
                        // the new server URL and token.
                        FcmTokenHelper.syncTokenToServer(getApplicationContext(), this.session);
                        openInbox();
                        return;
                    }
                    // The server's error text is preferred. If it is null or empty, a 500 reply
                    // shows "Login failed (HTTP 500)".
                    String msg = (res.error == null || res.error.isEmpty()) ? "Login failed (HTTP " + res.statusCode + ")" : res.error;
                    showError(msg);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    this.btnSignIn.setEnabled(true);
                    this.btnSignIn.setText("Sign In");
                    showError("Connection error: " + e.getMessage());
                });
            }
        }).start();
    }

    private void showError(String msg) {
        this.txtError.setText(msg);
        this.txtError.setVisibility(View.VISIBLE);
    }

    /**
     * finish() removes the login screen, so Back from the inbox does not return to it.
     */
    private void openInbox() {
        Intent i = new Intent(this, InboxActivity.class);
        startActivity(i);
        finish();
    }
}
