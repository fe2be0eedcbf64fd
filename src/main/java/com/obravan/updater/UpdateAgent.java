/*
 * Reads the stored result of the last update check back from preferences as an UpdateInfo.
 */
package com.obravan.updater;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * The last update check's info, kept in the "updater" preferences as "update_info".
 */
public class UpdateAgent {

    private static final String TAG = "ENJOY_GAME";
    public static final String PREFS_NAME = "updater";

    public static UpdateInfo getUpdateInfo() {
        String info = GameApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("update_info", null);
        // Nothing stored, or an empty string, means no update info. Text that fails to parse as
        // JSON is logged and also gives null.
        if (TextUtils.isEmpty(info)) {
            return null;
        }
        try {
            return new UpdateInfo(new JSONObject(info));
        } catch (Exception e) {
            Log.e(TAG, "UpdateAgent getUpdateInfo Error => " + e, e);
            return null;
        }
    }
}
