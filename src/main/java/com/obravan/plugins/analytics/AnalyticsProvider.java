package com.obravan.plugins.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the analytics providers, created at application create with their config section.
 */
public abstract class AnalyticsProvider {

    public void onApplicationCreate(Application app, JSONObject config) {
    }

    public abstract void onActivityCreate(Activity activity, Bundle bundle);

    public abstract void init(Activity activity);

    public abstract String getConversionData(Activity activity);

    public abstract void onEvent(Activity activity, String event, Map<String, Object> eventValue);
}
