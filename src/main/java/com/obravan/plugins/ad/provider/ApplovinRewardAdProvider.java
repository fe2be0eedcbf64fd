/*
 * Loads and shows one AppLovin MAX rewarded ad and reports its lifecycle to ADManager under ad
 * type 7. The caller drives it through loadAd, showRewardAd and periodic onUpdate calls, and each
 * SDK call is posted to the UI thread. The listener callbacks move adStatus between initial (1),
 * loading (2), loaded (3), showing (4), closed (5) and error (0). onUpdate expires a loaded ad
 * after AD_EXPIRE_MS and clears the error state after AD_ERROR_RESET_INTERVAL_MS.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;

public class ApplovinRewardAdProvider implements MaxRewardedAdListener {
    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;

    private final String _adId;

    private MaxRewardedAd mRewardAd = null;

    /**
     * Set when a load request is issued, not when it completes, so expiry counts from the request;
     * it starts at construction time.
     */
    private long adLoadTimestamp = System.currentTimeMillis();
    private long failTimestamp = 0;
    /**
     * Reset to 0 by a successful load and by the error reset in onUpdate.
     */
    private int failCount = 0;

    // 0: 出错, 1: 初始, 2: 加载中, 3: 已加载, 4: 显示中, 5: 已关闭
    private volatile int adStatus = 1;

    ApplovinRewardAdProvider(GameActivity activity, String adId) {
        _activity = activity;
        _adId = adId;
    }

    /**
     * Refuses with 2 only while a load is in flight. Any other status, including error and loaded,
     * starts a new request and returns 1 before the SDK call runs.
     */
    int loadAd() {
        if (adStatus == 2) {
            Log.w(TAG, "Applovin RewardAd is in Loading");
            return 2;
        }

        adStatus = 2;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Applovin RewardAd Loading Ad => " + _adId);

                try {
                    mRewardAd = MaxRewardedAd.getInstance(_adId, _activity);
                    // The listener is set before loadAd, so the load callbacks reach this
                    // provider.
                    mRewardAd.setListener(ApplovinRewardAdProvider.this);

                    // Load the ad
                    mRewardAd.loadAd();

                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "Applovin RewardAd loadAd Error => " + e, e);
                    onFail();
                }
            }
        });

        return 1;
    }

    /**
     * Expiry moves loaded (3) back to initial (1), which makes showRewardAd refuse the ad until
     * the next load succeeds.
     */
    void onUpdate() {
        if (adStatus == 3 && System.currentTimeMillis() - adLoadTimestamp > ApplovinAdProvider.AD_EXPIRE_MS) {
            //load成功后，超过有效期则视为过期
            Log.w(TAG, "Applovin RewardAd Expired => " + (System.currentTimeMillis() - adLoadTimestamp) + " > " + (ApplovinAdProvider.AD_EXPIRE_MS / 1000));
            adStatus = 1;
        }
        if (adStatus == 0 && System.currentTimeMillis() - failTimestamp > ApplovinAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            //error超过重置间隔，进行重置
            Log.w(TAG, "Applovin RewardAd Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + (ApplovinAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            failCount = 0;
            adStatus = 1;
        }
    }

    /**
     * Shared by both failure callbacks and by exceptions in loading or showing. It applies the
     * same count rule as the native provider and sends failure event code 1 for type 7.
     */
    private void onFail() {
        Log.e(TAG, "Applovin RewardAd onFail => " + failCount);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        adStatus = failCount > ApplovinAdProvider.AD_ERROR_MAX ? 0 : 1;
        ADManager.getInstance().onAdEvent(7, 1, ApplovinAdProvider.providerId, _adId, null);
    }


    /**
     * Only a loaded ad (3) is shown; any other status returns 0. Otherwise status is already 4
     * when 1 is returned, and a later display failure arrives through onAdDisplayFailed.
     */
    int showRewardAd() {
        if (adStatus != 3) {
            Log.w(TAG, "Applovin RewardAd is not ready.");
            return 0;
        }

        adStatus = 4;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Applovin RewardAd showAd => " + _adId);
                try {
                    mRewardAd.showAd();
                } catch (Exception e) {
                    Log.e(TAG, "Applovin RewardAd showAd Error => " + e, e);
                    onFail();
                }
            }
        });
        return 1;
    }


    /**
     * MaxRewardedAdListener Callback
     */
    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        Log.d(TAG, "Applovin RewardAd onRewardedVideoStarted.");
    }



    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        Log.d(TAG, "Applovin RewardAd onRewardedVideoCompleted.");
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Log.d(TAG, "Applovin RewardAd onUserRewarded.");
        // Reward event code 6 is sent here, separately from the completion callback.
        ADManager.getInstance().onAdEvent(7, 6, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d(TAG, "Applovin RewardAd onAdLoaded => " + (System.currentTimeMillis() - adLoadTimestamp));
        // A success clears the failure streak, so later failures count from zero.
        failCount = 0;
        adStatus = 3;
        ADManager.getInstance().onAdEvent(7, 2, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d(TAG, "Applovin RewardAd onAdDisplayed.");
        ADManager.getInstance().onAdEvent(7, 3, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d(TAG, "Applovin RewardAd onAdHidden.");
        // Closed (5) is not loaded, so loadAd must run again before the next show.
        adStatus = 5;
        ADManager.getInstance().onAdEvent(7, 5, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.e(TAG, "Applovin RewardAd onAdClicked.");
        ADManager.getInstance().onAdEvent(7, 4, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Log.e(TAG, "Applovin RewardAd onAdLoadFailed : " + adUnitId + " => " + error);
        onFail();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.e(TAG, "Applovin RewardAd onVideoError => " + error);
        onFail();
    }

    int getAdStatus() {
        return adStatus;
    }

}
