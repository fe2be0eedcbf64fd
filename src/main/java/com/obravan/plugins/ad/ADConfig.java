package com.obravan.plugins.ad;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The online config's "ad" section: expiry in minutes, the enabled ad types and extra settings.
 */
public class ADConfig {

    private final JSONObject config;

    public ADConfig(JSONObject config) {
        this.config = config == null ? new JSONObject() : config;
    }

    public int getExpireMinutes() {
        return config.optInt("expire", 0);
    }

    public JSONObject getExtConfig() {
        return config.optJSONObject("ext");
    }

    /**
     * Ad types: 3 interstitial, 4 banner, 5 native, 7 reward.
     */
    public boolean isEnabled(int adType) {
        JSONArray types = config.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            if (types.optInt(i) == adType) {
                return true;
            }
        }
        return false;
    }
}
