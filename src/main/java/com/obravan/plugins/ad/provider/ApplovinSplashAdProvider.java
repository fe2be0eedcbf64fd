/*
 * Splash provider backed by an AppLovin MAX interstitial. At activity create it reads
 * APPLOVIN.CONFIG.SPLASH_ID from config.json, and isAdAvailable is true only when that id is
 * non-empty. loadAd creates the interstitial, registers a listener and starts loading. A loaded ad
 * is shown while the activity is still valid, and a hide, a load failure or a display failure each
 * hand off to toNextActivity.
 */
package com.obravan.plugins.ad.provider;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.obravan.compat.FragmentActivity;
import com.obravan.config.ConfigManager;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.sdk.common.utils.BaseUtils;

/**
 * AppLovin splash provider with id 25: a full-screen ad shown as soon as it loads; its close or
 * failure moves on to the next screen.
 */
public class ApplovinSplashAdProvider extends SplashADProvider {

    private String _adId = null;
    private MaxInterstitialAd mSplashAd = null;

    @Override
    public void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
        super.onActivityCreate(activity, savedInstanceState);
        try {
            // getJSONObject throws when APPLOVIN or CONFIG is missing, which leaves the id null
            // and skips the splash ad. A missing SPLASH_ID gives an empty id through optString,
            // with the same effect.
            _adId = ConfigManager.getConfig(activity).getJSONObject("APPLOVIN").getJSONObject("CONFIG").optString("SPLASH_ID");
            Log.d(TAG, "Applovin SPLASH_AD_ID : " + _adId);
        } catch (Exception e) {
            Log.e(TAG, "Applovin Splash Config Error => " + e, e);
        }
    }

    @Override
    public String getAdId() {
        return _adId;
    }

    @Override
    public int getId() {
        return ApplovinAdProvider.providerId;
    }

    @Override
    public boolean isAdAvailable(FragmentActivity activity) {
        return !TextUtils.isEmpty(_adId);
    }

    @Override
    public void loadAd(final FragmentActivity activity) {
        super.loadAd(activity);
        mSplashAd = new MaxInterstitialAd(_adId, activity);
        mSplashAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.d(TAG, "Applovin SplashAd onAdLoaded.");
                // Both load outcomes call disableTimeOutHandler first; the hide and
                // display-failure paths come only after a load and do not.
                disableTimeOutHandler();
                // If the user left the splash while the ad was loading, the ad is not shown and
                // this listener does not move on.
                if (BaseUtils.isValidActivity(activity)) {
                    mSplashAd.showAd();
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Log.d(TAG, "Applovin SplashAd onAdDisplayed.");
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Log.d(TAG, "Applovin SplashAd onAdHidden.");
                // Closing the ad is the normal way out of the splash.
                toNextActivity(activity);
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Log.d(TAG, "Applovin SplashAd onAdClicked.");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.e(TAG, "Applovin SplashAd onAdLoadFailed => " + adUnitId + " : " + error);
                disableTimeOutHandler();
                toNextActivity(activity);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.e(TAG, "Applovin SplashAd onAdDisplayFailed => " + error);
                // An ad that loaded but failed to display also moves on, so the user is not left
                // on the splash.
                toNextActivity(activity);
            }
        });
        mSplashAd.loadAd();
    }
}
