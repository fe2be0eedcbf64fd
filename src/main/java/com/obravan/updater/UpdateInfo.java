/*
 * Wraps an update check's JSON reply; the resource update mode defaults to 0 when absent.
 */
package com.obravan.updater;

import org.json.JSONObject;

/**
 * What an update check answered.
 */
public class UpdateInfo {

    private final JSONObject info;

    UpdateInfo(JSONObject info) {
        this.info = info;
    }

    public int getResourceUpdateMode() {
        return info.optInt("resource_update_mode", 0);
    }
}
