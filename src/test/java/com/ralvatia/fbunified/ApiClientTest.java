package com.ralvatia.fbunified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest extends AppTestBase {

    @Test
    public void resultCarriesServerErrorHttpCodeOrFailure() throws Exception {
        JSONObject wrong = new JSONObject().put("email", "mod@example.com").put("password", "x");
        ApiClient.Result denied = ApiClient.post(server.baseUrl(), "/api/mobile_auth.php", wrong, null);
        assertEquals(401, denied.statusCode);
        assertEquals("Invalid email or password", denied.error);
        assertFalse(denied.json.optBoolean("ok", true));

        ApiClient.Result notJson = ApiClient.get(server.baseUrl(), "/img/missing.png", null);
        assertEquals(404, notJson.statusCode);
        assertNull(notJson.json);
        assertEquals("HTTP 404", notJson.error);

        ApiClient.Result down = ApiClient.get("http://127.0.0.1:1", "/api/quick_replies.php", "t");
        assertNull(down.json);
        assertFalse(down.error.isEmpty());
    }

    @Test
    public void tokenIsSentAsBearer() throws Exception {
        signIn();
        assertEquals(401, ApiClient.get(server.baseUrl(), "/api/quick_replies.php", null).statusCode);
        ApiClient.Result ok = ApiClient.get(server.baseUrl(), "/api/quick_replies.php", token());
        assertEquals(200, ok.statusCode);
        assertEquals("", ok.error);
        assertTrue(ok.json.optBoolean("ok"));
    }

    @Test
    public void diskCacheRoundTripAndClearOnSignOut() {
        SessionStore s = new SessionStore(app);
        assertEquals("", s.getThreadCache(3));
        s.saveThreadCache(3, "{\"messages\":[]}");
        s.saveQuickRepliesCache("{\"quick_replies\":[]}");
        assertEquals("{\"messages\":[]}", new SessionStore(app).getThreadCache(3));
        s.clearAuth();
        assertEquals("", s.getThreadCache(3));
        assertEquals("", s.getQuickRepliesCache());
    }
}
