/*
 * Adapts the AppLovin SDK, in MAX mediation mode, to the game's ad-provider interface by routing
 * each ad type to its own sub-provider. onActivityCreate reads the ad unit ids from the CONFIG
 * object and starts SDK initialization asynchronously; an initAd call that arrives before
 * initialization finishes is deferred and replayed from the init listener with the online config.
 * Once the SDK is initialized, initAd creates each enabled sub-provider that has a non-empty id.
 * Load, show, close, status and visibility calls then dispatch by ad type code and return -1 when
 * the matching sub-provider does not exist. onUpdate forwards a periodic tick to every
 * sub-provider at most once a minute.
 */
package com.obravan.plugins.ad.provider;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.plugins.ad.ADConfig;
import com.obravan.plugins.ad.ADProvider;

import org.json.JSONObject;

public class ApplovinAdProvider extends ADProvider {

    /**
     * Returned by getId to identify this provider.
     */
    static final int providerId = 25;

    // Configuration
    static int AD_EXPIRE_MS = 25 * 60 * 1000;
    /**
     * These are defaults; initAd overwrites them from the ext config keys emax and ereset. They
     * are static and package-visible, so every instance sees the latest values.
     */
    static int AD_ERROR_MAX = 3;
    static int AD_ERROR_RESET_INTERVAL_MS = 2 * 60 * 1000;
    /**
     * Static fields set from CONFIG by onActivityCreate. They are null before that and empty when
     * a key is absent, because optString returns an empty string.
     */
    private static String BANNER_AD_ID = null;
    private static String NATIVE_AD_ID = null;
    private static String INTERSTITIAL_AD_ID = null;
    private static String REWARD_AD_ID = null;

    // State
    private boolean isInit = false;
    /**
     * Set when initAd arrives before the SDK has finished initializing, so that the init listener
     * runs initAd itself. It is cleared on either path so the work is not repeated.
     */
    private boolean initAdAfterSdkInitialized = false;
    /**
     * Starts at construction time, so the first forwarded onUpdate tick comes no sooner than 60 s
     * after the provider is created.
     */
    private long lastCheckTimeStamp = System.currentTimeMillis();

    /**
     * Most public methods overwrite this with the activity they receive. The SDK init listener
     * uses whichever activity was stored last when it replays initAd.
     */
    private GameActivity _activity;


    /**
     * Each field stays null until initAd creates it. initAd never replaces an existing instance,
     * so repeated initAd calls keep the same sub-providers.
     */
    private ApplovinBannerAdProvider mBannerAdProvider;
    private ApplovinNativeAdProvider mNativeAdProvider;
    private ApplovinInterstitialAdProvider mInterstitialAdProvider;
    private ApplovinRewardAdProvider mRewardAdProvider;

    @Override
    public void onApplicationCreate(GameApplication application) {
        super.onApplicationCreate(application);
    }

    @Override
    public void onActivityCreate(final GameActivity activity, final Bundle savedInstanceState) {
        super.onActivityCreate(activity, savedInstanceState);
        _activity = activity;

        try{
            // getJSONObject throws if CONFIG is missing. The catch below then logs the error and
            // the SDK is never initialized, which leaves isInit false so ad calls return -1 or
            // null.
            JSONObject configJson = getConfig().getJSONObject("CONFIG");

            BANNER_AD_ID = configJson.optString("BANNER_ID");
            NATIVE_AD_ID = configJson.optString("NATIVE_ID");
            INTERSTITIAL_AD_ID = configJson.optString("INTERSTITIAL_ID");
            REWARD_AD_ID = configJson.optString("REWARD_ID");

            // Warn the developer when the SDK runs in debug mode
            if(configJson.optBoolean("DEBUG_MODE", false)){
                Log.w(TAG, "Applovin Running In DebugMode!!");
                AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(true);
            }

            Log.d(TAG, "Applovin BANNER_AD_ID : " + BANNER_AD_ID);
            Log.d(TAG, "Applovin NATIVE_AD_ID : " + NATIVE_AD_ID);
            Log.d(TAG, "Applovin INTERSTITIAL_AD_ID : " + INTERSTITIAL_AD_ID);
            Log.d(TAG, "Applovin REWARD_AD_ID : " + REWARD_AD_ID);

            AppLovinSdk.getInstance(activity).setMediationProvider("max");
            // The listener runs later. It sets isInit and, if an initAd call was deferred in the
            // meantime, replays it with getConfigOnline rather than with the config the deferred
            // call received.
            AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(AppLovinSdkConfiguration configuration)
                {
                    Log.d(TAG, "Applovin AD Initialized.");
                    isInit = true;
                    if(initAdAfterSdkInitialized){
                        initAdAfterSdkInitialized = false;
                        initAd(_activity, getConfigOnline());
                    }
                }
            });
        }
        catch (Exception e){
            Log.e(TAG, "Applovin AD Config Error => " + e, e);
        }
    }

    @Override
    public int initAd(GameActivity activity, ADConfig config){
        super.initAd(activity, config);
        _activity = activity;

        // Returns 0 when deferring, and the config passed in is not kept.
        if(!isInit){
            Log.d(TAG, "Applovin SDK Initializing, retry later.");
            initAdAfterSdkInitialized = true;
            return 0;
        }
        else {
            initAdAfterSdkInitialized = false;
            // Expire minutes are converted to ms, with 10 minutes as the fallback for zero or
            // negative values. For example, 30 gives 30 * 60 * 1000 = 1,800,000 ms and 0 gives
            // 600,000 ms. This replaces the 25-minute static default.
            AD_EXPIRE_MS = config.getExpireMinutes() > 0 ? config.getExpireMinutes() * 60 * 1000 : 10 * 60 * 1000;
            JSONObject jsonObject = config.getExtConfig();
            if (jsonObject != null) {
                AD_ERROR_MAX = jsonObject.optInt("emax", AD_ERROR_MAX);
                // optInt keeps the current value when a key is absent, so a missing emax leaves 3
                // and a missing ereset leaves 120,000 ms. The ereset value is taken directly as
                // milliseconds.
                AD_ERROR_RESET_INTERVAL_MS = jsonObject.optInt("ereset", AD_ERROR_RESET_INTERVAL_MS);

                if(App.IS_DEBUG_MODE){
                    Log.i(TAG, "Applovin AD AD_ERROR_MAX => " + AD_ERROR_MAX);
                    Log.i(TAG, "Applovin AD AD_ERROR_RESET_INTERVAL_MS => " + AD_ERROR_RESET_INTERVAL_MS);
                }
            }

            // Each sub-provider is built in its own try block, so a failing constructor leaves
            // only its own field null and does not stop the others.
            if (isInterstitialEnabled() && !TextUtils.isEmpty(INTERSTITIAL_AD_ID) && mInterstitialAdProvider == null) {
                try {
                    mInterstitialAdProvider = new ApplovinInterstitialAdProvider(_activity, INTERSTITIAL_AD_ID);
                } catch (Exception e) {
                    Log.e(TAG, "Applovin InterstitialAd Init Fail => " + e, e);
                }
            }

            if (isRewardEnabled() && !TextUtils.isEmpty(REWARD_AD_ID) && mRewardAdProvider == null) {
                try {
                    mRewardAdProvider = new ApplovinRewardAdProvider(_activity, REWARD_AD_ID);
                } catch (Exception e) {
                    Log.e(TAG, "Applovin RewardAd Init Fail => " + e, e);
                }
            }

            if (isBannerEnabled() && !TextUtils.isEmpty(BANNER_AD_ID) && mBannerAdProvider == null) {
                try {
                    mBannerAdProvider = new ApplovinBannerAdProvider(_activity, BANNER_AD_ID);
                } catch (Exception e) {
                    Log.e(TAG, "Applovin BannerAd Init Fail => " + e, e);
                }
            }

            if (isNativeEnabled() && !TextUtils.isEmpty(NATIVE_AD_ID) && mNativeAdProvider == null) {
                try {
                    mNativeAdProvider = new ApplovinNativeAdProvider(_activity, NATIVE_AD_ID);
                } catch (Exception e) {
                    Log.e(TAG, "Applovin NativeAd Init Fail => " + e, e);
                }
            }
            // Returns 1 even when some sub-providers were skipped or failed to build.
            return 1;
        }
    }

    @Override
    public int loadAd(GameActivity activity, int adType) {
        if(!isInit){
            Log.e(TAG, "Applovin AD loadAd => SDK not Init");
            return -1;
        }

        // Ad types: 3 interstitial, 4 banner, 5 native, 7 reward
        if(adType == 4 && mBannerAdProvider != null){
            return mBannerAdProvider.loadAd();
        }

        if(adType == 3 && mInterstitialAdProvider != null){
            return mInterstitialAdProvider.loadAd();
        }

        if(adType == 7 && mRewardAdProvider != null){
            return mRewardAdProvider.loadAd();
        }

        if(adType == 5 && mNativeAdProvider != null){
            return mNativeAdProvider.loadAd();
        }

        // Reached both for unknown type codes and for known types whose sub-provider was never
        // created.
        Log.w(TAG, "Applovin AD loadAd Unsupported AdType => " + adType);
        return -1;
    }

    @Override
    public int onUpdate(final GameActivity activity){
        if(!isInit){
            return 0;
        }
        // Throttles the tick to once per 60,000 ms. A call 59 s after the last forwarded tick
        // returns 0 without touching the sub-providers.
        if(System.currentTimeMillis() - lastCheckTimeStamp < 60 * 1000){
            return 0;
        }
        lastCheckTimeStamp = System.currentTimeMillis();

        if(mBannerAdProvider != null){
            mBannerAdProvider.onUpdate();
        }

        if(mNativeAdProvider != null){
            mNativeAdProvider.onUpdate();
        }

        if(mInterstitialAdProvider != null){
            mInterstitialAdProvider.onUpdate();
        }

        if(mRewardAdProvider != null){
            mRewardAdProvider.onUpdate();
        }

        return 1;
    }

    //Banner
    @Override
    public String getBannerAdSize(final GameActivity activity) {
        _activity = activity;
        // The activity is stored before this check, so it is kept even when the method returns
        // null.
        if(!isInit||activity == null){
            return null;
        }
        if(mBannerAdProvider != null){
            return mBannerAdProvider.getBannerAdSize();
        }
        return null;
    }

    @Override
    public int showBannerAd(GameActivity activity, int position, int align, int offsetX, int offsetY,
                            final int width, final int height, final int aniType){
        _activity = activity;
        if(!isInit||activity == null){
            return -1;
        }
        if(mBannerAdProvider != null){
            return mBannerAdProvider.showBannerAd( activity, position, align, offsetX, offsetY, width, height, aniType);
        }
        return -1;
    }

    @Override
    public int closeBannerAd(GameActivity activity, int aniType) {
        _activity = activity;
        if(!isInit||activity == null){
            return -1;
        }
        if(mBannerAdProvider != null){
            return mBannerAdProvider.closeBannerAd();
        }
        return -1;
    }

    //Native
    @Override
    public String getNativeAdSize(final GameActivity activity) {
        _activity = activity;
        if(!isInit||activity == null){
            return null;
        }
        if(mNativeAdProvider != null){
            return mNativeAdProvider.getNativeAdSize();
        }
        return null;
    }

    @Override
    public int showNativeAd( GameActivity activity, int position, int align, int offsetX, int offsetY, final int width, final int height, final int aniType){
        _activity = activity;
        if(!isInit||activity == null){
            return -1;
        }
        if(mNativeAdProvider != null){
            return mNativeAdProvider.showNativeAd( position, align, offsetX, offsetY, width, height, aniType);
        }
        return -1;
    }

    @Override
    public int closeNativeAd( GameActivity activity, int aniType) {
        _activity = activity;
        if(!isInit||activity == null){
            return -1;
        }
        if(mNativeAdProvider != null){
            return mNativeAdProvider.closeNativeAd();
        }
        return -1;
    }

    @Override
    public int showInterstitialAd(GameActivity activity) {
        _activity = activity;
        if(!isInit||activity == null){
            return -1;
        }
        if(mInterstitialAdProvider != null){
            return mInterstitialAdProvider.showInterstitialAd();
        }
        return -1;
    }

    @Override
    public int showRewardAd( GameActivity activity, String extraInfo) {
        _activity = activity;
        if(!isInit||activity == null){
            return -1;
        }
        if(mRewardAdProvider != null){
            return mRewardAdProvider.showRewardAd();
        }
        return -1;
    }

    @Override
    public int getAdStatus( GameActivity activity, int adType) {
        if(adType == 4 && mBannerAdProvider != null){
            return mBannerAdProvider.getAdStatus();
        }

        if(adType == 5 && mNativeAdProvider != null){
            return mNativeAdProvider.getAdStatus();
        }

        if(adType == 3 && mInterstitialAdProvider != null){
            return mInterstitialAdProvider.getAdStatus();
        }

        if(adType == 7 && mRewardAdProvider != null){
            return mRewardAdProvider.getAdStatus();
        }

        return -1;
    }

    @Override
    public int isAdVisible( GameActivity activity, int adType, int align) {
        // Only banner (4) and native (5) report visibility, as 1 or 0; any other type gives -1.
        if(adType == 4 && mBannerAdProvider != null){
            return mBannerAdProvider.isAdVisible(align) ? 1 : 0;
        }

        if(adType == 5 && mNativeAdProvider != null){
            return mNativeAdProvider.isAdVisible(align) ? 1 : 0;
        }

        return -1;
    }

    @Override
    public String getAdId(int adType) {
        if(adType == 4){
            return BANNER_AD_ID;
        }
        if(adType == 5){
            return NATIVE_AD_ID;
        }
        if(adType == 3){
            return INTERSTITIAL_AD_ID;
        }
        if(adType == 7){
            return REWARD_AD_ID;
        }
        return null;
    }

    @Override
    public int getId(){
        return providerId;
    }
}
