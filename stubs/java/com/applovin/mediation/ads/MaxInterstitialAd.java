/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry here): only the members this
 * project calls. No ad network is reached; callbacks arrive on the main looper.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * A full-screen ad: every load is filled; a show is displayed, then hidden.
 */
public class MaxInterstitialAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener = null;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(new MaxAd());
            }
        });
    }

    public void showAd() {
        final MaxAd ad = new MaxAd();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDisplayed(ad);
                listener.onAdHidden(ad);
            }
        });
    }
}
