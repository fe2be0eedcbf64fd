/*
 * Common base for ad providers. ADManager sets the provider's config.json section through
 * setConfig. On the game screen it passes the "ad" section of assets/online_config.json to initAd,
 * which keeps it so the enabled checks can gate each ad type. Subclasses implement the load, show,
 * close and status calls and report their numeric provider id.
 */
package com.obravan.plugins.ad;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ExConfigUpdater;

import org.json.JSONObject;

/**
 * Base of the ad providers: ADManager hands each its config section and forwards the game's calls.
 */
public abstract class ADProvider {

    protected static final String TAG = "ENJOY_AD";

    /**
     * The plug-in's section of config.json, such as APPLOVIN; null before setConfig runs or when
     * the section is absent.
     */
    private JSONObject mConfig = null;
    /**
     * Set by initAd; until then every enabled check answers false.
     */
    private ADConfig mADConfig = null;

    void setConfig(JSONObject config) {
        mConfig = config;
    }

    protected JSONObject getConfig() {
        return mConfig;
    }

    protected ADConfig getConfigOnline() {
        // A missing online config becomes an ADConfig over an empty object, so no ad type is
        // enabled and the expiry reads 0.
        JSONObject localConfig = ExConfigUpdater.getLocalConfig();
        return new ADConfig(localConfig == null ? null : localConfig.optJSONObject("ad"));
    }

    public void onApplicationCreate(GameApplication application) {
    }

    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
    }

    public int initAd(GameActivity activity, ADConfig config) {
        mADConfig = config;
        // A subclass that overrides initAd without calling super leaves every ad type disabled.
        return 0;
    }

    protected boolean isInterstitialEnabled() {
        return mADConfig != null && mADConfig.isEnabled(3);
    }

    protected boolean isBannerEnabled() {
        return mADConfig != null && mADConfig.isEnabled(4);
    }

    protected boolean isNativeEnabled() {
        return mADConfig != null && mADConfig.isEnabled(5);
    }

    protected boolean isRewardEnabled() {
        return mADConfig != null && mADConfig.isEnabled(7);
    }

    public abstract int loadAd(GameActivity activity, int adType);

    public abstract int onUpdate(GameActivity activity);

    public abstract String getBannerAdSize(GameActivity activity);

    public abstract int showBannerAd(GameActivity activity, int position, int align, int offsetX, int offsetY, int width, int height, int aniType);

    public abstract int closeBannerAd(GameActivity activity, int aniType);

    public abstract String getNativeAdSize(GameActivity activity);

    public abstract int showNativeAd(GameActivity activity, int position, int align, int offsetX, int offsetY, int width, int height, int aniType);

    public abstract int closeNativeAd(GameActivity activity, int aniType);

    public abstract int showInterstitialAd(GameActivity activity);

    public abstract int showRewardAd(GameActivity activity, String extraInfo);

    public abstract int getAdStatus(GameActivity activity, int adType);

    public abstract int isAdVisible(GameActivity activity, int adType, int align);

    public abstract String getAdId(int adType);

    public abstract int getId();
}
