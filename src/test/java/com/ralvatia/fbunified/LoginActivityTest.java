/*
 * Tests LoginActivity by typing into its form and clicking sign-in. It then checks the stored
 * SessionStore, the error text and whether the activity finishes. Answers arrive asynchronously,
 * so results are awaited with waitFor.
 */
package com.ralvatia.fbunified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.StubServer;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity typeAndSignIn(String server, String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.inputServerUrl)).setText(server);
        ((EditText) a.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) a.findViewById(R.id.inputPassword)).setText(password);
        a.findViewById(R.id.btnSignIn).performClick();
        return a;
    }

    @Test
    public void signInUsesTheTypedServerAndOpensInbox() throws Exception {
        // A second server uses the same data and feed files, so the same account works there. The
        // trailing slash typed after its URL must be dropped before the URL is stored.
        StubServer second = StubServer.start(0, dataFile, feedFile);
        try {
            LoginActivity a = typeAndSignIn(second.baseUrl() + "/", "mod@example.com", "secret1");
            waitFor("inbox", () -> shadowOf(a).getNextStartedActivity() != null || a.isFinishing());
            SessionStore s = new SessionStore(app);
            assertEquals(second.baseUrl(), s.getServerUrl(""));
            assertEquals("Mod", s.getUserName());
            assertTrue(a.isFinishing());
            // The token works on the second server, which issued it.
            assertTrue(ApiClient.get(second.baseUrl(), "/api/quick_replies.php", s.getToken()).json.optBoolean("ok"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the second server running.
            second.stop();
        }
    }

    @Test
    public void wrongPasswordShowsServerError() {
        LoginActivity a = typeAndSignIn(server.baseUrl(), "mod@example.com", "nope");
        TextView err = a.findViewById(R.id.txtLoginError);
        waitFor("error", () -> err.isShown());
        assertEquals("Invalid email or password", err.getText().toString());
        assertTrue(!new SessionStore(app).isLoggedIn());
    }

    @Test
    public void formRulesAndSignedInSkip() throws Exception {
        // An empty email is checked without waiting, so its error must be set synchronously on
        // click.
        LoginActivity a = typeAndSignIn(server.baseUrl(), "", "secret1");
        assertEquals("Please enter Email and Password.", ((TextView) a.findViewById(R.id.txtLoginError)).getText().toString());
        LoginActivity b = typeAndSignIn("127.0.0.1:1/", "mod@example.com", "secret1");
        assertEquals("https://127.0.0.1:1/", ((EditText) b.findViewById(R.id.inputServerUrl)).getText().toString());
        waitFor("error", () -> b.findViewById(R.id.txtLoginError).isShown());

        // Once a session exists, opening LoginActivity skips the form: it finishes and starts
        // InboxActivity.
        signIn();
        LoginActivity c = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(c.isFinishing());
        assertEquals(InboxActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }
}
