/*
 * Stand-in for the AppLovin MAX SDK (not served by any registry here): only the members this
 * project calls. No ad network is reached; callbacks arrive on the main looper.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

/**
 * A banner or MREC view: every load is filled.
 */
public class MaxAdView extends FrameLayout {

    private MaxAdViewAdListener listener = null;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(new MaxAd());
                }
            }
        });
    }

    /**
     * This stand-in never refreshes a loaded ad, so there is nothing to start or stop.
     */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        listener = null;
    }
}
