package com.obravan.updater;

import android.content.Context;

import com.obravan.app.GameApplication;

public class UpdateHelper {

    /**
     * The installed game resource version, 0 when none is installed.
     */
    public static int getGameResourceVersion() {
        return GameApplication.getInstance().getSharedPreferences(UpdateAgent.PREFS_NAME, Context.MODE_PRIVATE).getInt("resource_version", 0);
    }
}
