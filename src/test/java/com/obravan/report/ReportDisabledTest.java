/*
 * Runs the app with the report section's enabled flag set to 0 before the application starts. It
 * then checks that neither an immediate nor a deferred report reaches a local server on the
 * service host's port, and that neither creates the game_report directory.
 */
package com.obravan.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obravan.net.Hosts;
import com.obravan.sdk.common.utils.FileUtils;

import java.io.File;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.GameServerStub;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReportDisabledTest.ReportOffApplication.class)
public class ReportDisabledTest {

    /** Reporting turned off. */
    public static class ReportOffApplication extends ReportSettingsApplication {
        @Override
        void change(JSONObject report) throws JSONException {
            report.put("enabled", 0);
        }
    }

    @Test
    public void disabledReportingPostsAndWritesNothing() throws Exception {
        GameServerStub server = GameServerStub.start(URI.create("http://" + Hosts.SERVICE_SERVER).getPort());
        try {
            Reporter.reportNow(Reporter.EVENT_LOGIN, "u1");
            Reporter.reportLater(Reporter.EVENT_LOGIN, "u1");
            // takeEvent returns null when no event arrives within 1 s.
            assertNull(server.takeEvent(1000));
            // Even reportLater, which otherwise writes under game_report, leaves no directory
            // behind.
            assertFalse(new File(FileUtils.getSDCardGameDataPath(), "game_report").exists());
        } finally {
            server.stop();
        }
    }
}
