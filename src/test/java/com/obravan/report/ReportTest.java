/*
 * Tests how Reporter sends events to a local server on the service host's port. The application
 * subclass pushes the scheduled upload an hour out, so only direct sends reach the server. An
 * immediate report posts common fields plus the event's parameters in pa, and a send that gets no
 * answer is written to the events log file instead. Leaving the activity and ADManager ad events
 * are also checked as sources of reports.
 */
package com.obravan.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.net.Hosts;
import com.obravan.plugins.ad.ADManager;
import com.obravan.sdk.common.utils.FileUtils;
import com.obravan.sdk.common.utils.UUIDUtils;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.GameServerStub;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReportTest.QuietScheduleApplication.class)
public class ReportTest {

    /** The scheduled upload kept out of these tests. */
    public static class QuietScheduleApplication extends ReportSettingsApplication {
        @Override
        void change(JSONObject report) throws JSONException {
            // One hour in milliseconds, which is longer than any test here runs.
            report.put("delay", 3600 * 1000);
        }
    }

    private GameServerStub server;

    @Before
    public void startServer() throws Exception {
        server = GameServerStub.start(URI.create("http://" + Hosts.SERVICE_SERVER).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        // s_uid is static, so it is cleared after each test to keep a mid from carrying into the
        // next test.
        GameActivity.s_uid = null;
    }

    @Test
    public void nowReportPostsTheCommonJson() throws Exception {
        // commit writes synchronously, so resource version 5 is stored before the report reads it
        // as vr.
        GameApplication.getInstance().getSharedPreferences("updater", Context.MODE_PRIVATE).edit().putInt("resource_version", 5).commit();
        GameActivity.s_uid = "42";
        Reporter.reportNow(Reporter.EVENT_LOGIN, "u1");
        JSONObject event = server.takeEvent(5000);
        assertEquals(Reporter.EVENT_LOGIN, event.getInt("eid"));
        assertEquals("1001", event.getString("cid"));
        assertEquals(App.getSessionId(), event.getString("sid"));
        assertEquals(UUIDUtils.getUUID(), event.getString("uuid"));
        assertEquals(Build.VERSION.SDK_INT, event.getInt("osv"));
        assertEquals(1, event.getInt("vc"));
        assertFalse(event.has("vo"));
        assertEquals(1, event.getInt("vg"));
        assertEquals(5, event.getInt("vr"));
        // The string s_uid "42" is sent as the number mid.
        assertEquals(42, event.getLong("mid"));
        assertEquals("u1", event.getJSONArray("pa").getString(0));
    }

    @Test
    public void nowReportWithoutOkLandsInTheLogFile() throws Exception {
        server.stop();
        Reporter.reportNow(Reporter.EVENT_PAY, "9.99");
        File log = new File(FileUtils.getSDCardGameDataPath(), "game_report/enjoy_game_events");
        // The fallback write happens off the test thread, so the loop polls for up to 5 s for the
        // file.
        for (int i = 0; i < 50 && !log.exists(); i++) {
            Thread.sleep(100);
        }
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.endsWith("===\n"));
        // Each record is the JSON text followed by the 4-character separator "===\n", which is cut
        // off before parsing. The stored record also carries ets.
        JSONObject event = new JSONObject(text.substring(0, text.length() - 4));
        assertEquals(Reporter.EVENT_PAY, event.getInt("eid"));
        assertTrue(event.has("ets"));
    }

    @Test
    public void finishingTheGameReportsExitWithStatistics() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        game.get().finish();
        game.destroy();
        JSONObject event = server.takeEvent(5000);
        assertEquals(Reporter.EVENT_EXIT, event.getInt("eid"));
        assertEquals(1, event.getJSONArray("pa").getLong(0));
        assertTrue(event.getJSONArray("pa").getLong(1) >= 0);
    }

    @Test
    public void adEventsReportOnlyShownClickedAndRewarded() throws Exception {
        // Both actions reach ADManager, but only action 3 produces a report. Its pa lists ad type,
        // action, the third argument and the unit id, all as strings.
        ADManager.getInstance().onAdEvent(3, 2, 25, "interstitial-unit-1", null);
        ADManager.getInstance().onAdEvent(3, 3, 25, "interstitial-unit-1", null);
        JSONObject event = server.takeEvent(5000);
        assertEquals(Reporter.EVENT_AD, event.getInt("eid"));
        assertEquals("[\"3\",\"3\",\"25\",\"interstitial-unit-1\"]", event.getJSONArray("pa").toString());
        // No further event within 0.5 s shows that action 2 was not reported.
        assertNull(server.takeEvent(500));
    }
}
