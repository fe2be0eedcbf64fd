/*
 * Robolectric tests that start whatever the manifest names as the launcher activity and check
 * where the splash goes. It goes to the game by default, and to the update screen when the stored
 * update info has resource update mode 7.
 */
package com.obravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher activity from the manifest shows the splash ad, then opens the next
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @SuppressWarnings("unchecked")
    private static Intent launch() throws Exception {
        GameApplication app = GameApplication.getInstance();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the launcher from the manifest makes the test follow any change of launcher
        // class.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        // Draining the main looper runs posted work, so the splash can finish and start the next
        // screen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensTheGame() throws Exception {
        Intent next = launch();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(GameActivity.class, next).setup();
    }

    @Test
    public void resourceUpdateModeSevenOpensUpdate() throws Exception {
        GameApplication.getInstance().getSharedPreferences("updater", Context.MODE_PRIVATE).edit()
                .putString("update_info", "{\"resource_update_mode\":7}").commit();
        assertEquals(UpdateActivity.class.getName(), launch().getComponent().getClassName());
    }
}
