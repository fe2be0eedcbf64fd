/*
 * Static helpers for activity validity, screen size, the game screen's declared orientation,
 * config values (CPID, GAME_VERSION), the device's Android ID and version numbers. Package-manager
 * lookup failures are logged and mapped to defaults instead of thrown.
 */
package com.obravan.sdk.common.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.updater.UpdateAgent;

public class BaseUtils {

    private static final String TAG = "ENJOY_GAME";

    public static boolean isValidActivity(Activity activity) {
        // An activity that is finishing or destroyed counts as invalid, so a late callback, such
        // as an ad that loads after the user left, can skip UI work.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static Point getScreenSize(Activity activity) {
        // Pixels from the resource display metrics, width then height; they follow the current
        // orientation.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The game screen's orientation as the manifest declares it, an ActivityInfo SCREEN_ORIENTATION
     * constant.
     */
    public static int getGameOrientation() {
        GameApplication app = GameApplication.getInstance();
        try {
            // Reads the attribute from the manifest entry for GameActivity, not from a running
            // activity, so it works before the game screen exists.
            return app.getPackageManager().getActivityInfo(new ComponentName(app, GameActivity.class), 0).screenOrientation;
        } catch (Exception e) {
            Log.e(TAG, "getGameOrientation Error => " + e, e);
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    public static String getCPID(Context context) {
        return ConfigManager.getConfig(context).optString("CPID");
    }

    public static String getDid(Context context) {
        // ANDROID_ID comes from the system's secure settings and is tied to the device rather than
        // to this install.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode(Context context) {
        try {
            // A lookup failure gives 0, which getOTAVersion then also uses as its default.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "getVersionCode Error => " + e, e);
            return 0;
        }
    }

    /**
     * The version code that the updater last installed over the air, kept in its preferences; the
     * installed version code when there is none.
     */
    public static int getOTAVersion(Context context) {
        return context.getSharedPreferences(UpdateAgent.PREFS_NAME, Context.MODE_PRIVATE).getInt("ota_version", getVersionCode(context));
    }

    /**
     * The game version built into the app, as the config's GAME_VERSION.
     */
    public static int getCurrentGameVersion(Context context) {
        // 0 when the config has no GAME_VERSION.
        return ConfigManager.getConfig(context).optInt("GAME_VERSION", 0);
    }
}
