/*
 * Wraps one MaxInterstitialAd, created in the constructor with this class as its listener, in a
 * status machine that reports events to ADManager under ad type 3. loadAd moves the status to 2
 * and posts the SDK load to the UI thread. onAdLoaded sets 3, showInterstitialAd accepts only 3
 * and sets 4, and onAdHidden sets 5. Failures pass through onFail, which can park the status at 0.
 * onUpdate, called repeatedly, turns 3 back to 1 when the load expires and turns 0 back to 1 when
 * the error interval passes.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;

/**
 * 是一个基于Applovin广告网络的插屏广告加载和显示管理类
 * 用于在游戏中加载和显示插屏广告
 */
public class ApplovinInterstitialAdProvider implements MaxAdListener {

    private static final String TAG = "ENJOY_AD";
    private final GameActivity _activity;
    private final String _adId;
    private final MaxInterstitialAd mInterstitialAD;
    /**
     * Stamped when a load request is issued, not when it completes, so expiry counts from the
     * request.
     */
    private long adLoadTimestamp = System.currentTimeMillis();
    private long failTimestamp = 0;
    private int failCount = 0;
    /**
     * Status codes: 0 locked out, 1 idle, 2 loading, 3 ready, 4 showing, 5 closed. The field is
     * volatile because SDK callbacks and polling callers run on different threads.
     */
    private volatile int adStatus = 1;

    /**
     * 构造函数，初始化插屏广告对象
     */
    ApplovinInterstitialAdProvider(GameActivity activity, String key) {
        _activity = activity;
        _adId = key;
        // 初始化插屏广告
        mInterstitialAD = new MaxInterstitialAd(_adId, _activity);
        mInterstitialAD.setListener(this);

    }

    /**
     * 加载广告
     * 如果已经处于加载中的状态，则不进行重复加载
     *
     * @return 状态码
     */
    int loadAd() {
        // Only a load already in flight is refused, returning 2. A request made from any other
        // status, 3 included, starts a new load.
        if (adStatus == 2) {
            Log.w(TAG, "Applovin InterstitialAd is in Loading");
            return 2;
        } else {
            adStatus = 2;
        }

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Applovin InterstitialAd load.");
                try {
                    // 加载广告
                    mInterstitialAD.loadAd();

                    // If loadAd throws, the timestamp is not updated and onFail decides the next
                    // status.
                    adLoadTimestamp = System.currentTimeMillis();
                } catch (Exception e) {
                    Log.e(TAG, "Applovin InterstitialAd loadAd Error => " + e, e);
                    onFail();
                }
            }
        });

        return 1;
    }

    /**
     * 更新操作，检查并重置广告状态
     */
    void onUpdate() {
        //检查过期重置
        if (adStatus == 3) {
            // 检查广告是否过期
            if ((System.currentTimeMillis() - adLoadTimestamp) > ApplovinAdProvider.AD_EXPIRE_MS) {
                // A ready ad older than AD_EXPIRE_MS goes back to 1, so callers load again instead
                // of showing a stale ad.
                Log.w(TAG, "Applovin InterstitialAd Expired => " + (System.currentTimeMillis() - adLoadTimestamp) + " > " + ApplovinAdProvider.AD_EXPIRE_MS / 1000);
                adStatus = 1;
            }
        }

        //检查错误状态重置
        if (adStatus == 0) {
            // 检查广告错误重置时间
            if ((System.currentTimeMillis() - failTimestamp) > ApplovinAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
                Log.w(TAG, "Applovin InterstitialAd Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + ApplovinAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);
                failCount = 0;
                adStatus = 1;
            }
        }
    }

    /**
     * Counts failures and stamps the time. Once failCount exceeds AD_ERROR_MAX the status becomes
     * 0 until onUpdate's reset; until then it returns to 1.
     */
    private void onFail() {
        Log.e(TAG, "Applovin InterstitialAd onFail => " + failCount);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        adStatus = failCount > ApplovinAdProvider.AD_ERROR_MAX ? 0 : 1;

        // 上报失败
        ADManager.getInstance().onAdEvent(3, 1, ApplovinAdProvider.providerId, _adId, null);
    }


    /**
     * 显示插屏广告
     * 如果广告尚未加载好，则返回相应的状态码
     *
     * @return 状态码
     */
    int showInterstitialAd() {
        // Returns 0 unless an ad has loaded, and 1 once the show has been posted.
        if (adStatus != 3) {
            Log.w(TAG, "Applovin InterstitialAd is not ready.");
            return 0;
        }


        // 设置状态为显示中并显示插屏广告
        adStatus = 4;
        // The show runs on the UI thread. An exception there goes through onFail, which moves the
        // status out of 4.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Applovin InterstitialAd showAd.");
                try {
                    mInterstitialAD.showAd();
                } catch (Exception e) {
                    Log.e(TAG, "Applovin InterstitialAd showAd Error => " + e, e);
                    onFail();
                }
            }
        });

        return 1;
    }

    /**
     * 以下是Applovin插屏广告相关的回调方法，用于处理广告的加载、显示、点击等事件
     */

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d(TAG, "Applovin InterstitialAd onAdLoaded => " + (System.currentTimeMillis() - adLoadTimestamp));
        // 上报广告加载成功
        failCount = 0;
        // Resetting failCount here means the lockout counts only failures in a row.
        adStatus = 3;
        ADManager.getInstance().onAdEvent(3, 2, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d(TAG, "Applovin InterstitialAd onAdDisplayed");
        // 上报广告展示
        ADManager.getInstance().onAdEvent(3, 3, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Log.d(TAG, "Applovin InterstitialAd onAdHidden");
        // Status 5 leaves the ad unusable until loadAd is called again.
        adStatus = 5;
        // 上报广告关闭
        ADManager.getInstance().onAdEvent(3, 5, ApplovinAdProvider.providerId, _adId, null);

    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        Log.d(TAG, "Applovin InterstitialAd onAdClicked");
        // 上报广告点击
        ADManager.getInstance().onAdEvent(3, 4, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        // Both load and display failures share onFail, so each one counts toward the lockout.
        Log.d(TAG, "Applovin InterstitialAd onAdLoadFailed => " + adUnitId + " : " + maxError);
        // 上报广告失败
        onFail();
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        Log.d(TAG, "Applovin InterstitialAd onAdDisplayFailed =>  : " + maxError);
        // 上报广告失败
        onFail();
    }

    int getAdStatus() {
        return adStatus;
    }
}
