/*
 * Shows a splash ad and then leaves the splash activity, either for an update screen or for the
 * game activity named in the manifest. Subclasses supply the ad id, the provider id and the
 * availability check, while the hosting activity forwards its lifecycle callbacks here.
 * onActivityCreate must run first because it builds the main-looper handler that loadAd arms with
 * a one-shot timeout; stop and destroy disarm it.
 */
package com.obravan.plugins.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.obravan.app.UpdateActivity;
import com.obravan.compat.FragmentActivity;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.updater.UpdateAgent;
import com.safedk.android.utils.Logger;

public abstract class SplashADProvider{

    protected static final String TAG = "ENJOY_AD";

    /**
     * Message code for the timeout, which lets loadAd and disableTimeOutHandler remove only that
     * message.
     */
    private static final int MSG_AD_TIMEOUT = 1001;
    private Handler timeoutHandler = null;

    public void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
        activity.setRequestedOrientation(getScreenOrientation());
        timeoutHandler = new Handler(activity.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // If the activity lacks window focus when the timeout arrives, nothing happens and
                // no new timeout is queued.
                if(activity.hasWindowFocus()){
                    Log.w(TAG, "SplashADProvider timeout.");
                    toNextActivity(activity);
                }
                return false;
            }
        });
    }

    public abstract String getAdId();

    public abstract int getId();

    public abstract boolean isAdAvailable(FragmentActivity activity);

    /**
     * Removing before sending keeps at most one pending timeout, so a second loadAd restarts the
     * countdown. This does nothing before onActivityCreate or after onActivityDestroy, because the
     * handler is null then.
     */
    public void loadAd(FragmentActivity activity) {
        if(timeoutHandler != null){
            timeoutHandler.removeMessages(MSG_AD_TIMEOUT);
            timeoutHandler.sendEmptyMessageDelayed(MSG_AD_TIMEOUT, getAdTimeoutInMs());
        }
    }

    /**
     * The default is 7 * 1000 = 7000 ms, and subclasses may override it.
     */
    protected int getAdTimeoutInMs(){
        return 7 * 1000;
    }

    protected void disableTimeOutHandler(){
        if(timeoutHandler != null){
            timeoutHandler.removeMessages(MSG_AD_TIMEOUT);
        }
    }

    public void onActivityStop(FragmentActivity activity) {
        disableTimeOutHandler();
    }

    public void onActivityPause(FragmentActivity activity) {

    }

    public void onActivityRestart(FragmentActivity activity) {

    }

    public void onActivityResume(FragmentActivity activity) {

    }

    public void onActivityDestroy(FragmentActivity activity) {
        if(timeoutHandler != null){
            // Passing null clears every message and callback, and nulling the field turns later
            // loadAd and disableTimeOutHandler calls into no-ops.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data){

    }

    public boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event) {
        return false;
    }


    public void onActivityRequestPermissionsResult(FragmentActivity activity, int requestCode, String[] permissions, int[] grantResults){

    }

    protected int getScreenOrientation(){
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public static void toNextActivity(FragmentActivity activity){
        if(!BaseUtils.isValidActivity(activity)){
            return;
        }
        // Update info with a resource update mode of 7 or more sends the user to UpdateActivity;
        // no update info, or a lower mode, launches the game activity.
        if(UpdateAgent.getUpdateInfo() != null && UpdateAgent.getUpdateInfo().getResourceUpdateMode() >= 7){
            Intent intent = new Intent();
            intent.setClass(activity, UpdateActivity.class);
            safedk_FragmentActivity_startActivity(activity, intent);
            activity.finish();
        }
        else{
            startGameActivity(activity);
        }
    }

    /**
     * The target class name comes from the GAME_ACTIVITY meta-data on this activity's own manifest
     * entry. Any exception, such as an absent meta-data bundle or a name Class.forName cannot
     * load, is logged and the process exits with status 0.
     */
    public static void startGameActivity(Activity activity){
        try {
            if(!BaseUtils.isValidActivity(activity)){
                return;
            }
            PackageManager packageManager = activity.getPackageManager();
            Bundle metaData = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
            String cls = metaData.getString("GAME_ACTIVITY");
            Log.d(TAG, "SplashADProvider GameActivity Config => " + cls);
            Intent intent = new Intent();
            intent.setClass(activity, Class.forName(cls));
            safedk_Activity_startActivity(activity, intent);
            activity.finish();
        }
        catch (Exception e){
            Log.e(TAG, "SplashADProvider GameActivity Launch Error => " + e, e);
            System.exit(0);
        }
    }

    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is logged by the line above but starts nothing.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public static void safedk_FragmentActivity_startActivity(FragmentActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/obravan/compat/FragmentActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
