package com.obravan.plugins.ad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.plugins.ad.provider.ApplovinAdProvider;
import com.obravan.report.Reporter;

/**
 * Creates the AppLovin provider, forwards the app's life cycle to it, hands it to the game for the
 * ad calls and reports the ad events.
 */
public class ADManager {

    private static final String TAG = "ENJOY_AD";
    private static final long UPDATE_INTERVAL_MS = 10 * 1000;
    private static final ADManager sInstance = new ADManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ADProvider mProvider = null;

    public static ADManager getInstance() {
        return sInstance;
    }

    public void onApplicationCreate(GameApplication application) {
        mProvider = new ApplovinAdProvider();
        mProvider.setConfig(ConfigManager.getConfig(application).optJSONObject("APPLOVIN"));
        mProvider.onApplicationCreate(application);
    }

    /**
     * Starts the provider on the game screen and calls its onUpdate until the screen is destroyed.
     */
    public void onActivityCreate(final GameActivity activity, Bundle savedInstanceState) {
        mProvider.onActivityCreate(activity, savedInstanceState);
        mProvider.initAd(activity, mProvider.getConfigOnline());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    mProvider.onUpdate(activity);
                    mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
                }
            }
        }, UPDATE_INTERVAL_MS);
    }

    public ADProvider getProvider() {
        return mProvider;
    }

    /**
     * Events: 1 failed, 2 loaded, 3 shown, 4 clicked, 5 closed, 6 rewarded.
     */
    public void onAdEvent(int adType, int event, int providerId, String adId, String extra) {
        Log.d(TAG, "ADManager onAdEvent => " + adType + " : " + event + " : " + providerId + " : " + adId + " : " + extra);
        Reporter.reportAdEvent(adType, event, providerId, adId);
    }
}
