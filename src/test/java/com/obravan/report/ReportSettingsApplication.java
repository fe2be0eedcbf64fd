package com.obravan.report;

import com.obravan.app.GameApplication;
import com.obravan.config.ExConfigUpdater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app with the shipped online config's "report" section changed before it starts.
 */
public abstract class ReportSettingsApplication extends GameApplication {

    abstract void change(JSONObject report) throws JSONException;

    @Override
    public void onCreate() {
        try {
            change(ExConfigUpdater.getLocalConfig().getJSONObject("report"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
