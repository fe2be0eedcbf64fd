/*
 * Sets up process-wide state at start. The constructor records the instance for static access, and
 * onCreate takes the debug flag from the manifest's debuggable flag and counts the launch. It then
 * prepares the hosts, warms them on the background worker and starts event reporting. Last, it
 * creates the AppsFlyer analytics provider and the ad manager's provider from their config
 * sections.
 */
package com.obravan.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.obravan.config.ConfigManager;
import com.obravan.net.Hosts;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.analytics.AnalyticsProvider;
import com.obravan.plugins.analytics.provider.AppsflyerProvider;
import com.obravan.report.EventReporter;

public class GameApplication extends Application {

    private static final String TAG = "ENJOY_GAME";
    private static GameApplication sInstance = null;

    private AnalyticsProvider mAnalyticsProvider = null;

    /**
     * The instance is kept in the constructor, so getInstance already works before onCreate runs.
     */
    public GameApplication() {
        sInstance = this;
    }

    public static GameApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.IS_DEBUG_MODE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Log.d(TAG, "GameApplication onCreate.");
        GameStatistics.onLaunch(this);

        Hosts.init(this);
        App.executeInQueue(new Runnable() {
            @Override
            public void run() {
                Hosts.preheat();
            }
        });
        EventReporter.startReport();

        mAnalyticsProvider = new AppsflyerProvider();
        mAnalyticsProvider.onApplicationCreate(this, ConfigManager.getConfig(this).optJSONObject("APPSFLYER"));

        ADManager.getInstance().onApplicationCreate(this);
    }

    public AnalyticsProvider getAnalyticsProvider() {
        return mAnalyticsProvider;
    }
}
