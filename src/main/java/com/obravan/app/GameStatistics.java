package com.obravan.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch count (lc) and total run time in ms (trt), kept across runs.
 */
public class GameStatistics {

    private static final String PREFS_NAME = "game_statistics";
    private static long sRunStartTime = 0;

    static void onLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong("lc", prefs.getLong("lc", 0) + 1).apply();
        sRunStartTime = System.currentTimeMillis();
    }

    /**
     * Adds the time run since the last call to the kept total, so repeated calls count it once.
     */
    public static synchronized JSONObject getCurStatistics() throws JSONException {
        SharedPreferences prefs = GameApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long trt = prefs.getLong("trt", 0) + now - sRunStartTime;
        sRunStartTime = now;
        prefs.edit().putLong("trt", trt).apply();

        JSONObject statistics = new JSONObject();
        statistics.put("lc", prefs.getLong("lc", 0));
        statistics.put("trt", trt);
        return statistics;
    }
}
