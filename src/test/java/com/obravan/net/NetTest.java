/*
 * Exercises the networking layer against a local HTTPS server that runs on the port of API URL 0
 * for the length of each test. Requests go through ApiAsyncTask.execute with one shared listener.
 * The listener turns each callback into an array of kind, action and result, and pushes it onto a
 * blocking queue so the test thread can wait for it. Other tests call Hosts and ApiResponseFactory
 * directly, to check how URLs are built from the config and how a reply is decoded.
 */
package com.obravan.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obravan.account.GameUserProfile;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.sdk.common.net.ApiRequestListener;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.GameServerStub;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    private GameServerStub server;
    /**
     * Callbacks add to this queue and request() takes from it. The queue is unbounded, so a
     * callback never blocks. Each request takes exactly one reply, so an extra reply would be read
     * by the next request in the same test.
     */
    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    private final ApiRequestListener listener = new ApiRequestListener() {
        @Override
        public void onSuccess(int requestAction, Object result) {
            replies.add(new Object[]{"success", requestAction, result});
        }

        @Override
        public void onError(int requestAction, int errorCode) {
            replies.add(new Object[]{"error", requestAction, errorCode});
        }
    };

    @Before
    public void startServer() throws Exception {
        // Using the port of API URL 0 puts the server where the configured hosts point, which is
        // localhost:18741 as the first test shows.
        server = GameServerStub.startSecure(URI.create(Hosts.getApiUrls(0)).getPort());
        server.addUser("player1", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits up to 10 s, so a lost reply fails the test instead of hanging it. Element 0 is
     * "success" or "error", element 1 is the action, and element 2 is the result map or the error
     * code.
     */
    private Object[] request(int action, Map<String, Object> params) throws InterruptedException {
        ApiAsyncTask.execute(GameApplication.getInstance(), action, listener, params);
        Object[] reply = replies.poll(10, TimeUnit.SECONDS);
        assertTrue("no reply", reply != null);
        return reply;
    }

    /**
     * Pairs alternate arguments as key and value, so ("u","player1","p","secret") gives
     * {u=player1, p=secret}. An odd count throws on the missing last value.
     */
    private static Map<String, Object> params(String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @Test
    public void hostsComeFromTheConfigSection() {
        assertEquals("http://localhost:18741/report/event.do", Hosts.getEventReportUrl());
        assertEquals("https://localhost:18741/validate", Hosts.getApiUrls(0));
        assertEquals("https://localhost:18741/getAliPayOrderV2", Hosts.getApiUrls(13));
        // Preheat reports failure only through the ENJOY_GAME log, so the test scans that tag for
        // the error prefix.
        Hosts.preheat();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENJOY_GAME")) {
            assertFalse(item.msg, item.msg.startsWith("Hosts Preheat Error"));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void initWithoutServerSectionThrows() throws Exception {
        JSONObject config = ConfigManager.getConfig(GameApplication.getInstance());
        // The finally block puts the removed section back whether or not init throws.
        Object server = config.remove("SERVER");
        try {
            Hosts.init(GameApplication.getInstance());
        } finally {
            config.putOpt("SERVER", server);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginThenOrder() throws Exception {
        Object[] login = request(0, params("u", "player1", "p", "secret"));
        assertEquals("success", login[0]);
        Map<String, Object> data = (Map<String, Object>) login[2];
        assertEquals("player1", data.get("u"));
        assertTrue(((String) data.get("refresh_token")).length() > 0);
        // A successful login also sets the current profile, and its userId must equal the numeric
        // uid.
        assertEquals(Long.parseLong((String) data.get("uid")), GameUserProfile.getCurrentProfile().userId);

        Object[] order = request(1, params("access_token", (String) data.get("access_token"), "amount", "600"));
        assertEquals("success", order[0]);
        assertTrue(((String) ((Map<String, Object>) order[2]).get("oid")).startsWith("getMmyOrder-"));
    }

    @Test
    public void rejectedRequestGivesTheServersCode() throws Exception {
        assertEquals(ApiAsyncTask.RESULT_ERR_PWD, request(0, params("u", "player1", "p", "wrong"))[2]);
        assertEquals(ApiAsyncTask.RESULT_INVALID_ACCESS_TOKEN, request(1, params("access_token", "never-issued"))[2]);
    }

    @Test
    public void loginReplyWithoutTokensIsDecodeError() throws Exception {
        // The reply is encrypted with the server's own helper but carries no tokens. Even with rc
        // 100, the factory answers it with RESULT_ERR_DECODE.
        String data = GameServerStub.encrypt(new JSONObject().put("uid", "7").put("u", "player1").toString());
        Map<String, Object> reply = ApiResponseFactory.getResponse(0, new JSONObject().put("rc", 100).put("data", data).toString());
        assertEquals(ApiAsyncTask.RESULT_ERR_DECODE, reply.get("rc"));
    }

    @Test
    public void noServerIsNetworkError() throws Exception {
        // With the server stopped before the request, the listener gets error code 600.
        server.stop();
        assertEquals(600, request(0, params("u", "player1", "p", "secret"))[2]);
    }
}
