/*
 * Checks the analytics tracker's start. It starts only once however many game activities are set
 * up, and a config without the app key stops it with IllegalArgumentException. Start results are
 * counted from the tracker's ENJOY_ANALYTICS log lines.
 */
package com.obravan.plugins.analytics;

import static org.junit.Assert.assertEquals;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The answers of the tracker's start listener: one for each start. */
    private static int startAnswers() {
        int answers = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENJOY_ANALYTICS")) {
            if (item.msg.startsWith("Appsflyer Start failed") || item.msg.startsWith("Appsflyer Launch Start success")) {
                answers++;
            }
        }
        return answers;
    }

    @Test
    public void trackerStartsOnceOnTheFirstActivity() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        Robolectric.buildActivity(GameActivity.class).setup();
        // The start answers on another thread. The loop polls for up to 5 s for the first answer,
        // then waits 0.5 s more so that a second start would be counted.
        for (int i = 0; i < 50 && startAnswers() == 0; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertEquals(1, startAnswers());
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingAppKeyStopsTheStart() throws Exception {
        GameApplication app = GameApplication.getInstance();
        // A CONFIG object with no keys has no app key.
        app.getAnalyticsProvider().onApplicationCreate(app, new JSONObject().put("CONFIG", new JSONObject()));
    }
}
