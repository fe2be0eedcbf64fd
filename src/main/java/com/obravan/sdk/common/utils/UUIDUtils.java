/*
 * Gives the app install a stable random id stored in the "uuid" preferences.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obravan.app.GameApplication;

import java.util.UUID;

public class UUIDUtils {

    /**
     * Made on the first call and kept in preferences from then on.
     */
    public static synchronized String getUUID() {
        SharedPreferences prefs = GameApplication.getInstance().getSharedPreferences("uuid", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // Because the method is synchronized, two first callers agree on one value. apply writes
        // to disk later, but the in-memory preferences already hold the new id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
