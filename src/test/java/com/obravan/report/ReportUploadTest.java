/*
 * Runs the app with uploads due after 1 s and every 1 s after that, and follows one deferred
 * report. The report is written to the active events file, and a scheduled run renames it to an
 * enjoy_game_events.* archive. While no server listens, the archive is kept. Once a server on the
 * service host's port takes the upload, the archive is deleted.
 */
package com.obravan.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
@Config(application = ReportUploadTest.FastScheduleApplication.class)
public class ReportUploadTest {

    /** An upload every second. */
    public static class FastScheduleApplication extends ReportSettingsApplication {
        @Override
        void change(JSONObject report) throws JSONException {
            report.put("delay", 1000).put("period", 1000);
        }
    }

    private static File[] archived(File dir) {
        File[] files = dir.listFiles((d, name) -> name.startsWith("enjoy_game_events."));
        // listFiles returns null when the directory is missing, so this returns an empty array to
        // keep the counts working.
        return files == null ? new File[0] : files;
    }

    @Test
    public void laterReportIsUploadedAndDeletedOnlyOn200() throws Exception {
        Reporter.reportLater(Reporter.EVENT_LOGOUT, "bye");
        File dir = new File(FileUtils.getSDCardGameDataPath(), "game_report");
        assertTrue(new File(dir, "enjoy_game_events").exists());

        // No server yet: a run archives the active file, and the failed upload keeps it.
        for (int i = 0; i < 50 && archived(dir).length == 0; i++) {
            Thread.sleep(100);
        }
        // Waits through more runs to show that a failed upload neither deletes the archive nor
        // creates a second one.
        Thread.sleep(1500);
        assertFalse(new File(dir, "enjoy_game_events").exists());
        assertEquals(1, archived(dir).length);

        GameServerStub server = GameServerStub.start(URI.create("http://" + Hosts.SERVICE_SERVER).getPort());
        try {
            String upload = server.takeUpload(5000);
            // The uploaded body holds the archived records, each ending in the "===\n" separator.
            assertTrue(upload.contains("\"eid\":" + Reporter.EVENT_LOGOUT) && upload.endsWith("===\n"));
            for (int i = 0; i < 50 && archived(dir).length > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, archived(dir).length);
        } finally {
            server.stop();
        }
    }
}
