/*
 * Hosts the game in a full-screen FrameLayout. On create it hands the screen first to the ad
 * manager and then to the application's analytics provider. When the screen closes for good, it
 * queues an exit report on the app's background worker.
 */
package com.obravan.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.obravan.plugins.ad.ADManager;
import com.obravan.report.Reporter;

/**
 * The game screen: a full-screen frame that the game and the ad views draw into.
 */
public class GameActivity extends Activity {

    public static String s_uid = null;

    private FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ADManager.getInstance().onActivityCreate(this, savedInstanceState);
        GameApplication.getInstance().getAnalyticsProvider().onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a finishing screen reports an exit, so a teardown for recreation, such as a
        // configuration change, reports nothing.
        if (isFinishing()) {
            App.executeInQueue(new Runnable() {
                @Override
                public void run() {
                    Reporter.reportEventExit();
                }
            });
        }
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }
}
