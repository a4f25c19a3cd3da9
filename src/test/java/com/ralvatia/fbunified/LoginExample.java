/*
 * Runs a sign-in by hand, with no assertions, against the server named by the server system
 * property or a local default. It prints the login screen text, then follows the started intent
 * into InboxActivity and prints the inbox text.
 */
package com.ralvatia.fbunified;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example: does the host's part only. It launches LoginActivity against the
 * running stand-in server, signs in and prints what the login screen and then the inbox show.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    @Test
    public void signInAndShowInbox() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.inputServerUrl)).setText(System.getProperty("server", "http://127.0.0.1:8080"));
        ((EditText) login.findViewById(R.id.inputEmail)).setText("mod@example.com");
        ((EditText) login.findViewById(R.id.inputPassword)).setText("secret1");
        System.out.println("== Login screen ==\n" + AppTestBase.text(login.findViewById(R.id.rootLogin)));
        login.findViewById(R.id.btnSignIn).performClick();
        Intent next = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper so posted
        // callbacks run. It stops early once an activity has started or the error text is shown.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
            if (next == null && login.findViewById(R.id.txtLoginError).isShown()) break;
        }
        // No intent means an error or the timeout, so the form is printed and the test returns
        // without failing.
        if (next == null) {
            System.out.println("Sign-in failed: " + AppTestBase.text(login.findViewById(R.id.rootLogin)));
            return;
        }
        // The inbox is built from the captured intent so it gets whatever extras login put in.
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, next).setup().get();
        ListView list = inbox.findViewById(R.id.listConversations);
        // Waits the same way until the list has child rows laid out, then prints the inbox.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Inbox ==\n" + AppTestBase.text(inbox.findViewById(R.id.rootInbox)));
    }
}
