/*
 * Launcher screen that forwards its life-cycle, result, key and permission callbacks to one
 * AppLovin splash provider. On create the provider reads its ad unit id. With an id the provider
 * loads the ad; without one the screen moves straight on through SplashADProvider.toNextActivity.
 * After a load starts, the provider's ad callbacks, not this class, decide when to leave.
 */
package com.obravan.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.obravan.compat.FragmentActivity;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.plugins.ad.provider.ApplovinSplashAdProvider;

/**
 * The launcher screen: shows the splash ad, then goes on to the screen that the provider picks.
 */
public class SplashActivity extends FragmentActivity {

    /**
     * One provider per screen instance, created with the activity, so its state lives and ends
     * with this screen.
     */
    private final SplashADProvider mProvider = new ApplovinSplashAdProvider();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProvider.onActivityCreate(this, savedInstanceState);
        if (mProvider.isAdAvailable(this)) {
            mProvider.loadAd(this);
        } else {
            SplashADProvider.toNextActivity(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mProvider.onActivityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mProvider.onActivityPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mProvider.onActivityRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mProvider.onActivityResume(this);
    }

    @Override
    protected void onDestroy() {
        // The provider is told before super.onDestroy, while the activity is still intact.
        mProvider.onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mProvider.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The provider sees the key first, and the framework's default handling runs only if the
        // provider does not consume it.
        return mProvider.onActivityKeyDown(this, keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mProvider.onActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
