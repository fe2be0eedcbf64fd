package com.obravan.config;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app config shipped in assets/config.json: server hosts and each plug-in's section.
 */
public class ConfigManager {

    private static final String TAG = "ENJOY_GAME";
    private static JSONObject sConfig = null;

    public static synchronized JSONObject getConfig(Context context) {
        if (sConfig == null) {
            sConfig = readAssetJson(context, "config.json");
        }
        return sConfig;
    }

    static JSONObject readAssetJson(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int reads;
            while ((reads = in.read(buffer)) != -1) {
                out.write(buffer, 0, reads);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "Config Read Error => " + fileName + " : " + e, e);
            return null;
        }
    }
}
