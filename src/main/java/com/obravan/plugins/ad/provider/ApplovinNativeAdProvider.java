/*
 * Shows one AppLovin MAX ad view (logged as MRECAd) over the game, placed from design coordinates
 * the caller passes, and reports its lifecycle to ADManager under ad type 5. loadAd only marks the
 * slot ready. The real request happens in showNativeAd, which on the UI thread tears down any
 * previous view, creates a new MaxAdView and puts it, hidden, inside a container that
 * getAdContainer builds. onAdLoaded reveals the container, while closeNativeAd and the failure
 * callbacks tear everything down through clearAdLayout. adStatus is volatile because the caller's
 * thread, UI-thread runnables and SDK callbacks all write it, and onUpdate must be polled to leave
 * the error state.
 */
package com.obravan.plugins.ad.provider;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.obravan.ad.applovin.R;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.sdk.common.utils.BaseUtils;

public class ApplovinNativeAdProvider implements MaxAdViewAdListener {
    private static final String TAG = "ENJOY_AD";

    //原始尺寸：640x100
    private static final int DESIGNED_AD_WIDTH = 640;
    private static final int DESIGNED_AD_HEIGHT = 100;

    private final GameActivity _activity;
    private final String _adId;

    private RelativeLayout _adContainer = null;
    private MaxAdView mAdView = null;


    /**
     * onUpdate measures the error cool-down from this time of the latest failure.
     */
    private long failTimestamp = 0;
    /**
     * A successful load does not reset this count; only onUpdate does, after the error cool-down.
     */
    private int failCount = 0;

    // 0: 出错, 1: 初始, 3: 已加载, 4: 显示中, 5: 已关闭
    private volatile int adStatus = 1;

    /**
     * This full-screen transparent overlay is created once by getAdLayout and attached to the
     * activity's frame layout. Every show reuses it, and afterwards it is only emptied and hidden.
     */
    private RelativeLayout _adLayout = null;

    ApplovinNativeAdProvider(GameActivity activity, String adId) {
        _activity = activity;
        _adId = adId;
    }

    /**
     * Returns 1 without any request, so the slot reads as loaded (3); the ad is fetched only when
     * showNativeAd runs.
     */
    int loadAd() {
        // MRECAd 在 showNativeAd 时才真正加载，这里直接标记为已加载
        adStatus = 3;
        return 1;
    }

    /**
     * Meant to be polled. Its only transition is from error (0) back to initial (1), with the
     * failure count cleared, once more than AD_ERROR_RESET_INTERVAL_MS has passed since the last
     * failure.
     */
    void onUpdate() {
        if (adStatus == 0 && System.currentTimeMillis() - failTimestamp > ApplovinAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            //error超过重置间隔，进行重置
            Log.w(TAG, "Applovin MRECAd Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + (ApplovinAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            failCount = 0;
            adStatus = 1;
        }
    }

    /**
     * Each failure raises failCount. While the count stays at or below AD_ERROR_MAX, the slot
     * returns to initial (1) so it can be retried. Once it exceeds the maximum, the slot stays in
     * error (0) until onUpdate resets it. Failure event code 1 is sent in both cases.
     */
    private void onFail() {
        Log.e(TAG, "Applovin MRECAd onFail => " + failCount);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        adStatus = failCount > ApplovinAdProvider.AD_ERROR_MAX ? 0 : 1;
        ADManager.getInstance().onAdEvent(5, 1, ApplovinAdProvider.providerId, _adId, null);
    }

    /**
     * Status becomes showing (4) at once on the calling thread, and 1 is returned before any view
     * exists. All view work is queued to the UI thread, so a load failure surfaces later through
     * the listener callbacks.
     */
    int showNativeAd(int clickHide, int align, int x, int y, int width, int height, int orientation) {
        Log.d(TAG, "Applovin MRECAd showNativeAd => " + _adId + " : " + clickHide + ", " + align + " (" + x + ", " + y + ") [" + width + ", " + height + "] " + orientation);

        adStatus = 4;

        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The next step clears the old overlay synchronously, since this runnable
                    // already runs on the UI thread, so the previous MaxAdView is destroyed before
                    // mAdView is replaced.
                    Log.d(TAG, "Applovin MRECAd Start Loading...");

                    //注意：start new ad layout to clear the old
                    clearAdLayout(false);

                    //创建新的AdView
                    mAdView = new MaxAdView(_adId, _activity);
                    // The load starts before _adContainer is assigned; onAdLoaded closes the slot
                    // and counts a failure if it still finds that field null.
                    mAdView.setListener(ApplovinNativeAdProvider.this);
                    mAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    mAdView.setBackgroundColor(Color.TRANSPARENT);

                    // Load the ad
                    mAdView.loadAd();

                    //计算adContainer尺寸位置
                    _adContainer = getAdContainer(_activity, clickHide, align, x, y, width, height, orientation);
                    //注意：需等待广告加载成功后，再将广告的visibility设置为visible
                    _adContainer.setVisibility(View.GONE);
                    // The container stays GONE after the view is attached, and only onAdLoaded
                    // makes it visible.
                    _adContainer.addView(mAdView);

                } catch (Exception e) {
                    Log.e(TAG, "Applovin MRECAd showAd exception => " + e, e);
                    // Order matters here: closeNativeAd sets status 5, and onFail then overwrites
                    // it with 1 or 0, so the slot ends up retryable or in error.
                    closeNativeAd();
                    onFail();
                }
            }
        });

        return 1;
    }

    /**
     * Cleanup is posted to the UI thread, so a caller on another thread gets control back before
     * the views are gone. Status becomes closed (5) whether or not anything was shown.
     */
    int closeNativeAd() {
        Log.d(TAG, "Applovin MRECAd closeNativeAd.");

        ////注意：需根据是否有可关闭广告，来决定是否进行回调
        if (clearAdLayout(true)) {
            // Close event code 5 is sent only when the overlay was visible at call time, so a
            // repeated close reports nothing.
            ADManager.getInstance().onAdEvent(5, 5, ApplovinAdProvider.providerId, _adId, null);
        }

        adStatus = 5;
        return 1;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    String getNativeAdSize() {
        // Always returns the fixed string "640,100".
        return DESIGNED_AD_WIDTH + "," + DESIGNED_AD_HEIGHT;
    }

    /**
     * Converts design units into pixels, taking the screen's x size in portrait or its y size in
     * landscape as 750 units. For example, a portrait screen 1080 px wide gives a ratio of 1.44,
     * so x=375, y=100, width=640, height=100 become leftMargin 540, bottomMargin 144, and a box of
     * 921x144 px (640*1.44=921.6, truncated).
     */
    private RelativeLayout getAdContainer(GameActivity activity, int clickHide, int align, int x, int y, int width, int height, int orientation) {
        //计算缩放比例
        Point screenSize = BaseUtils.getScreenSize(activity);
        boolean isLandscape = BaseUtils.getGameOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        //横屏时取Height为实际width
        float ratio = (isLandscape ? screenSize.y : screenSize.x) / 750f;
        Log.d(TAG, "Applovin MRECAd Screen Size => isLandscape : " + isLandscape + " width : " + screenSize.x + " height => " + screenSize.y);

        int leftMargin = (int) (x * ratio);
        int bottomMargin = (int) (y * ratio);
        int containerWidth = (int) (width * ratio);
        int containerHeight = (int) (height * ratio);

        Log.d(TAG, "Applovin MRECAd Layout => (" + leftMargin + ", " + bottomMargin + ") [" + containerWidth + ", " + containerHeight + "]");

        //1、创建容器
        RelativeLayout adLayout = getAdLayout(activity);
        adLayout.removeAllViews();
        adLayout.setTag(orientation);

        //2、创建adContainer
        RelativeLayout adContainer = new RelativeLayout(activity);
        adContainer.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams adContainerLayoutParams = new RelativeLayout.LayoutParams(containerWidth, containerHeight);
        // Anchoring to the parent's bottom makes bottomMargin a distance from the screen's bottom
        // edge, so y counts upward.
        adContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // align picks which point of the box lands on (x, y). Top rows subtract the full height,
        // middle rows half of it, and bottom rows nothing, and the columns do the same with the
        // width. Continuing the example, align 1 gives a left of 540-460=80 and a bottom of
        // 144-72=72. Unlisted values such as 7 make (x, y) the bottom-left corner.
        switch (align) {
            case 3:
                // 顶部居中
                leftMargin -= containerWidth / 2;
                bottomMargin -= containerHeight;
                break;
            case 2:
                // 顶部居左
                bottomMargin -= containerHeight;
                break;
            case 4:
                // 顶部居右
                leftMargin -= containerWidth;
                bottomMargin -= containerHeight;
                break;
            case 5:
                // 居中居左
                bottomMargin -= containerHeight / 2;
                break;
            case 1:
                // 居中居中
                leftMargin -= containerWidth / 2;
                bottomMargin -= containerHeight / 2;
                break;
            case 6:
                // 居中居右
                leftMargin -= containerWidth;
                bottomMargin -= containerHeight / 2;
                break;
            case 9:
                // 底部居中
                leftMargin -= containerWidth / 2;
                break;
            case 8:
                // 底部居右
                leftMargin -= containerWidth;
                break;
            default:
                // 其它情况不偏移
                break;
        }

        // Top and right margins stay 0; the left and bottom margins alone set the position.
        adContainerLayoutParams.setMargins(leftMargin, 0, 0, bottomMargin);

        adContainer.setLayoutParams(adContainerLayoutParams);
        adLayout.addView(adContainer);

        //3、创建关闭按钮
        if (clickHide == 2 || clickHide == 3) {
            ImageView closeButtonView = new ImageView(activity);
            closeButtonView.setImageResource(R.drawable.applovin_wonder_button_close);

            int closeButtonSize = (int) (ratio * 48);
            RelativeLayout.LayoutParams closeButtonViewLayoutParams = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
            closeButtonViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            closeButtonViewLayoutParams.setMargins(leftMargin + containerWidth, 0, 0, bottomMargin + containerHeight);
            closeButtonView.setLayoutParams(closeButtonViewLayoutParams);
            closeButtonView.setScaleType(ImageView.ScaleType.FIT_XY);

            closeButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This runs on the UI thread, so the cleanup that clearAdLayout posts with
                    // runOnUiThread executes immediately.
                    closeNativeAd();
                }
            });

            adLayout.addView(closeButtonView);
        }

        // The overlay turns visible while the container inside it is still GONE, so isAdVisible
        // reports true while the ad is still loading.
        adLayout.setVisibility(View.VISIBLE);

        return adContainer;
    }

    /**
     * Creates the overlay lazily, hidden, on the first call; every later call returns the same
     * instance.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        //创建容器
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);
            activity.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    /**
     * True when the overlay is visible and has children. An orientation of 0 or less, or a missing
     * tag, matches anything; otherwise the tag set in getAdContainer must equal orientation, and a
     * tag that fails the Integer cast counts as a match.
     */
    boolean isAdVisible(int orientation) {
        if (_adLayout != null && _adLayout.getVisibility() == View.VISIBLE && _adLayout.getChildCount() > 0) {
            if (orientation <= 0
                    || _adLayout.getTag() == null) {
                return true;
            }

            try {
                int tag = (Integer) _adLayout.getTag();
                return tag == orientation;
            } catch (Exception e) {
                Log.e(TAG, "Applovin MRECAd isAdVisible Error => " + e, e);
                return true;
            }

        }
        return false;
    }

    /**
     * 将adLayout隐藏并清空。
     *
     * @param runOnUI : 是否需要在UI进行操作
     * @return : 当adLayout被隐藏前（即visibility为VISIBLE时），返回true，其它情况返回false
     */
    private boolean clearAdLayout(boolean runOnUI) {
        //注意：当adLayout被remove时，adContainer也被remove，但它的引用还在，因此需置null，防止内存泄漏
        _adContainer = null;

        // _adContainer is already cleared at this point, even when no overlay was ever created.
        if (_adLayout == null) {
            return false;
        }

        // Visibility is read on the calling thread before the cleanup runs, so the result reflects
        // the state at call time even when the cleanup is posted.
        final boolean ret = (_adLayout.getVisibility() == View.VISIBLE);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The view stops refreshing and is destroyed before its parent is emptied.
                    // Nulling mAdView lets onAdLoaded see that no live view remains.
                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                        mAdView.stopAutoRefresh();
                        mAdView.destroy();
                        mAdView = null;
                    }

                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "Applovin MRECAd clearAdLayout Error => " + e, e);
                }
            }
        };
        // showNativeAd passes false because it must remove the old view before it creates the new
        // one; closeNativeAd passes true.
        if (runOnUI) {
            _activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }

        return ret;
    }


    /*
     * ****************************************************************************************************************
     * ****************************************************************************************************************
     * -----------------------------------------   Applovin Callback   ----------------------------------------------
     * ****************************************************************************************************************
     * ****************************************************************************************************************
     * */
    /**
     * MaxAdViewAdListener
     */

    @Override
    public void onAdExpanded(MaxAd ad) {
        //暂不处理
        Log.d(TAG, "Applovin MRECAd onAdExpanded.");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        //暂不处理
        Log.d(TAG, "Applovin MRECAd onAdCollapsed.");
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        //广告加载完成
        Log.d(TAG, "Applovin MRECAd onAdLoaded.");

        // Either field can be null if closeNativeAd ran between the request and this callback; in
        // that case the slot is closed and counted as a failure instead of shown.
        if (_adContainer == null || mAdView == null) {
            Log.e(TAG, "Applovin MRECAd AdContainer or adView is not ready.");
            closeNativeAd();
            onFail();
            return;
        }

        //开始显示
        _adContainer.setVisibility(View.VISIBLE);
        mAdView.setVisibility(View.VISIBLE);
        // Auto refresh starts only after the first load, and clearAdLayout stops it before
        // destroying the view.
        mAdView.startAutoRefresh();

        // Event codes 2 and 3 are sent together, because for this view loading and showing happen
        // at the same moment.
        ADManager.getInstance().onAdEvent(5, 2, ApplovinAdProvider.providerId, _adId, null);
        ADManager.getInstance().onAdEvent(5, 3, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d(TAG, "Applovin MRECAd onAdClicked.");
        // Click event code 4.
        ADManager.getInstance().onAdEvent(5, 4, ApplovinAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        //广告加载失败
        Log.e(TAG, "Applovin MRECAd onAdFailed => " + adUnitId + " : " + error);
        // Same order as in showNativeAd: close first, then onFail sets the final status.
        closeNativeAd();
        onFail();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d(TAG, "Applovin MRECAd onAdDisplayFailed.");
        closeNativeAd();
        onFail();
    }

    /*
     * -----------------------------------------    Getter / Setter   -----------------------------------------
     */
    int getAdStatus() {
        // Read from any thread, while the caller's thread, UI-thread runnables and SDK callbacks
        // write it.
        return adStatus;
    }
}
