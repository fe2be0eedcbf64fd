package com.obravan.config;

import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * The online config as shipped in assets/online_config.json: report and ad settings.
 */
public class ExConfigUpdater {

    private static JSONObject sLocalConfig = null;

    public static synchronized JSONObject getLocalConfig() {
        if (sLocalConfig == null) {
            sLocalConfig = ConfigManager.readAssetJson(GameApplication.getInstance(), "online_config.json");
        }
        return sLocalConfig;
    }
}
