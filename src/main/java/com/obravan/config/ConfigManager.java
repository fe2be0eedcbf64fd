/*
 * Loads assets/config.json once into a cached JSONObject that every caller shares; ExConfigUpdater
 * reuses readAssetJson for other asset files.
 */
package com.obravan.config;

import android.content.Context;
import android.util.Log;

import com.obravan.sdk.common.utils.IOUtils;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * The app config shipped in assets/config.json: server hosts and each plug-in's section.
 */
public class ConfigManager {

    private static final String TAG = "ENJOY_GAME";
    private static JSONObject sConfig = null;

    public static synchronized JSONObject getConfig(Context context) {
        // A failed read leaves null cached, so each later call reads the file again until one
        // succeeds.
        if (sConfig == null) {
            sConfig = readAssetJson(context, "config.json");
        }
        return sConfig;
    }

    static JSONObject readAssetJson(Context context, String fileName) {
        // A missing file and malformed JSON both end in the catch and yield null.
        try (InputStream in = context.getAssets().open(fileName)) {
            return new JSONObject(IOUtils.readString(in));
        } catch (Exception e) {
            Log.e(TAG, "Config Read Error => " + fileName + " : " + e, e);
            return null;
        }
    }
}
