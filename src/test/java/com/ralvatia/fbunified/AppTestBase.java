package com.ralvatia.fbunified;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** Starts the stand-in server on a free port with a fresh copy of its data file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected StubServer server;
    protected File dataFile;
    protected File feedFile;
    protected File imgDir;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SessionStore.setActiveChatConversationId(0);
        dataFile = tmp.newFile("data.json");
        Files.copy(new File("stubs/data/seed.json").toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        feedFile = new File(tmp.newFolder("feed"), "fb-feed.json");
        Files.copy(new File("stubs/data/fb-feed.json").toPath(), feedFile.toPath());
        imgDir = new File(feedFile.getParentFile(), "img");
        imgDir.mkdir();
        for (File png : new File("stubs/data/img").listFiles()) Files.copy(png.toPath(), new File(imgDir, png.getName()).toPath());
        server = StubServer.start(0, dataFile, feedFile);
    }

    public interface Edit { void apply(JSONObject data) throws Exception; }

    /** Changes the server's data file and restarts it on the same port. */
    protected void editData(Edit edit) throws Exception {
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        JSONObject d = data();
        edit.apply(d);
        Files.write(dataFile.toPath(), d.toString().getBytes());
        server = StubServer.start(port, dataFile, feedFile);
    }

    /** Replaces the Facebook feed stand-in with the given entries. */
    protected void writeFeed(String json) throws Exception {
        Files.write(feedFile.toPath(), json.getBytes());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in on the server and stores the session the way LoginActivity does. */
    protected SessionStore signIn() throws Exception {
        JSONObject body = new JSONObject().put("email", "mod@example.com").put("password", "secret1");
        ApiClient.Result res = ApiClient.post(server.baseUrl(), "/api/mobile_auth.php", body, null);
        SessionStore session = new SessionStore(app);
        session.saveSession(server.baseUrl(), res.json.getString("token"), "Mod", "moderator");
        return session;
    }

    protected String token() {
        return new SessionStore(app).getToken();
    }

    /** Runs the main looper until the condition holds, as background requests come back. */
    protected void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    protected void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected JSONObject get(String path) throws Exception {
        return ApiClient.get(server.baseUrl(), path, token()).json;
    }

    protected JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath())));
    }

    /** All text shown in a view tree, for simple "is it on screen" checks. */
    protected static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
