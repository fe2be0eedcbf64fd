/*
 * Bridges the game's analytics provider hooks to the AppsFlyer SDK. onApplicationCreate must run
 * first: it reads the app key from the config and initializes the SDK with the conversion
 * listener. The first activity creation then starts tracking, once per instance. The listener
 * keeps the latest conversion payload as a JSON string in a static field for getConversionData,
 * and events are passed straight to the SDK.
 */
package com.obravan.plugins.analytics.provider;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.obravan.plugins.analytics.AnalyticsProvider;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AppsflyerProvider extends AnalyticsProvider {
    private static final String TAG = "ENJOY_ANALYTICS";
    /**
     * Static, so all instances share it. It stays null until the SDK reports conversion data
     * successfully, and each later success overwrites it.
     */
    private static String _conversionData = null;
    private String appKey;
    /**
     * Guards init so the SDK start call happens once, even though onActivityCreate runs for every
     * activity.
     */
    private boolean isInit = false;

    private final AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        // Turns the whole conversion map into one JSON string; if that fails, the previously
        // stored value is kept.
        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            try {
                String conversionStr = new JSONObject(conversionData).toString();
                Log.d(TAG, "Appsflyer onConversionDataSuccess => " + conversionStr);
                _conversionData = conversionStr;
            } catch (Exception e) {
                Log.e(TAG, "Appsflyer Analytics Conversion Error => " + e, e);
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            Log.e(TAG, "Appsflyer onConversionDataFail: " + errorMessage);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            Iterator<String> keyIt = conversionData.keySet().iterator();
            while (keyIt.hasNext()){
                String key = keyIt.next();
                String value = conversionData.get(key);
                Log.d(TAG, "Appsflyer onAppOpenAttribution: "+key + " = "+ value);
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            Log.e(TAG, "Appsflyer onAttributionFailure : " + errorMessage);
        }
    };

    /**
     * Expects a config shaped like {"CONFIG":{"APP_KEY":...}}. A missing key or an init failure is
     * logged and rethrown as IllegalArgumentException, so the caller sees the failure instead of
     * getting a provider without a key.
     */
    @Override
    public void onApplicationCreate(Application app, JSONObject config) {
        super.onApplicationCreate(app, config);
        try {
            appKey = config.getJSONObject("CONFIG").getString("APP_KEY");
            AppsFlyerLib.getInstance().init(appKey, conversionListener, app);
            Log.d(TAG, "Appsflyer init => AppKey : " + appKey);
        } catch (Exception e) {
            Log.e(TAG, "Appsflyer Analytics Provider Config Error => " + e, e);
            throw new IllegalArgumentException("Appsflyer Analytics Provider Config Error!");
        }
    }

    @Override
    public void onActivityCreate(final Activity activity, Bundle bundle) {
        init(activity);
    }

    /**
     * The flag is set before the asynchronous start, so a start that fails through onError is not
     * retried by later calls.
     */
    @Override
    public void init(final Activity activity) {
        if (isInit) {
            return;
        }
        isInit = true;
        AppsFlyerLib.getInstance().start(activity, appKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Appsflyer Launch Start success, UID => " + AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
            }

            @Override
            public void onError(int code, String error) {
                Log.e(TAG, "Appsflyer Start failed : " + code + " : " + error);
            }
        });
    }

    /**
     * Returns whatever the listener last stored, or null if no success callback has arrived yet;
     * the activity argument is not used.
     */
    @Override
    public String getConversionData(Activity activity) {
        return _conversionData;
    }

    @Override
    public void onEvent(Activity activity, String event, Map<String, Object> eventValue) {
        AppsFlyerLib.getInstance().logEvent(activity, event, eventValue);
    }
}
