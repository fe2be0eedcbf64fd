/*
 * Loads one AppLovin MAX banner and places it over the game's frame layout, scaling design
 * coordinates to screen pixels and reporting lifecycle events to ADManager under ad type 4.
 * showBannerAd sets status 4 and, on the UI thread, clears the previous view, creates a hidden
 * MaxAdView and builds a positioned container inside a shared full-screen overlay. onAdLoaded then
 * reveals the banner, starts auto refresh and reports load and show. Failures go through
 * closeBannerAd and onFail. After enough failures the status is parked at 0 until onUpdate sees
 * the reset interval pass.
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

/**
 * 是一个基于Applovin广告网络的横幅广告加载和显示管理类
 * 用于在游戏中加载、显示和关闭横幅广告
 */
public class ApplovinBannerAdProvider implements MaxAdViewAdListener {

    private static final String TAG = "ENJOY_AD";
    /**
     * The design size is only reported to callers through getBannerAdSize as "640,100"; the layout
     * itself uses the width and height passed to showBannerAd.
     */
    private static final int DESIGNED_AD_WIDTH = 640;
    private static final int DESIGNED_AD_HEIGHT = 100;
    private final GameActivity _activity;
    private final String _adId;
    // 广告容器
    private RelativeLayout _adContainer = null;
    private MaxAdView mAdView = null;
    /**
     * failTimestamp and failCount feed the lockout in onFail, and onUpdate clears it.
     */
    private long failTimestamp = 0;
    private int failCount = 0;
    /**
     * Status codes set in this class: 0 means locked out after repeated failures, 1 idle, 3 marked
     * loaded, 4 show requested and 5 closed. The field is volatile because callbacks and UI
     * runnables write it while other threads poll getAdStatus.
     */
    private volatile int adStatus = 1;

    /**
     * 构造函数，初始化横幅广告对象
     */
    ApplovinBannerAdProvider(GameActivity activity, String key) {
        _activity = activity;
        _adId = key;
    }

    /**
     * 加载广告
     * 横幅广告在显示时才真正加载，这里只标记为已加载状态
     *
     * @return 状态码
     */
    int loadAd() {
        // Nothing is fetched here; the real MaxAdView load happens inside showBannerAd, so this
        // only marks the banner as ready to show.
        adStatus = 3;
        return 1;
    }

    /**
     * 更新操作，检查并重置广告状态
     */
    void onUpdate() {
        //检查错误状态重置
        if (adStatus == 0) {
            // 检查广告错误重置时间
            if ((System.currentTimeMillis() - failTimestamp) > ApplovinAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
                // Leaving state 0 needs both a status of 0 and more than
                // AD_ERROR_RESET_INTERVAL_MS since the last failure, so this only takes effect
                // when something calls onUpdate repeatedly.
                Log.w(TAG, "Applovin Banner Error Reset => " + ((System.currentTimeMillis() - failTimestamp) / 1000) + " > " + ApplovinAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);
                failCount = 0;
                adStatus = 1;
            }
        }
    }

    /**
     * Counts failures and stamps the time. Once failCount exceeds AD_ERROR_MAX the status becomes
     * 0; until then it goes back to 1 so another attempt is allowed. A failure event is reported
     * each time.
     */
    private void onFail() {
        Log.e(TAG, "Applovin Banner onFail => " + failCount);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        adStatus = failCount > ApplovinAdProvider.AD_ERROR_MAX ? 0 : 1;

        // 上报失败
        ADManager.getInstance().onAdEvent(4, 1, ApplovinAdProvider.providerId, _adId, null);
    }


    /**
     * 显示横幅广告
     *
     * @param mode   显示模式
     * @param align  对齐方式
     * @param x      X坐标偏移
     * @param y      Y坐标偏移
     * @param width  广告宽度
     * @param height 广告高度
     * @param tag    广告标签
     * @return 状态码
     */
    int showBannerAd(GameActivity activity, int mode, int align, int x, int y, int width, int height, int tag) {
        Log.d(TAG, "Applovin Banner showBannerAd => " + _adId + " : " + mode + ", " + align + " (" + x + ", " + y + ") [" + width + ", " + height + "] " + tag);

        // The status is set right away, before the UI work runs, so pollers see 4 even though
        // loading has not finished yet.
        adStatus = 4;

        // View creation and layout must run on the UI thread. Because of that,
        // clearAdLayout(false) below runs its cleanup inline instead of posting it again.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    Log.d(TAG, "Applovin BannerAd Start Loading...");

                    // 清除并准备新的广告布局
                    clearAdLayout(false);

                    // 加载广告
                    mAdView = new MaxAdView(_adId, _activity);
                    mAdView.setListener(ApplovinBannerAdProvider.this);
                    mAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    mAdView.setBackgroundColor(Color.TRANSPARENT);
                    // Hidden until onAdLoaded, which reports and starts auto refresh only then.
                    mAdView.setVisibility(View.GONE);
                    mAdView.loadAd();

                    //ad container
                    _adContainer = getAdContainer(activity, mode, align, x, y, width, height, tag);
                    // The container stays hidden along with the view until onAdLoaded makes both
                    // visible, so nothing half-loaded is shown.
                    _adContainer.setVisibility(View.GONE);
                    _adContainer.addView(mAdView);

                } catch (Exception e) {
                    // Any exception while building the view tears down what exists and counts as
                    // one failure through onFail.
                    Log.e(TAG, "Applovin BannerAd showAd exception => " + e, e);
                    // 关闭广告
                    closeBannerAd();

                    onFail();
                }
            }
        });


        // Always returns 1; load success or failure reaches callers only later, through ADManager
        // events and adStatus.
        return 1;
    }

    /**
     * 关闭横幅广告
     */
    int closeBannerAd() {
        Log.d(TAG, "Applovin Banner closeBannerAd.");
        // The close event is reported only if the overlay was visible before clearing, so closing
        // an already hidden banner stays silent. The status becomes 5 either way.
        if (clearAdLayout(true)) {
            // 上报关闭
            ADManager.getInstance().onAdEvent(4, 5, ApplovinAdProvider.providerId, _adId, null);
        }
        adStatus = 5;
        return 1;
    }

    /**
     * Scales caller coordinates by the short screen side divided by 750. For a portrait screen
     * 1080 wide the factor is 1.44, so x=375, width=640 and height=100 become adX=540, adWidth=921
     * and adHeight=144. The coordinates are then shifted by the alignment and applied as margins
     * from the bottom-left corner.
     */
    private RelativeLayout getAdContainer(GameActivity activity, final int mode, final int align, final int x, final int y, final int width, final int height, final int tag) {
        // 获取屏幕尺寸
        Point screenSize = BaseUtils.getScreenSize(activity);
        // 判断是否是横向游戏
        final boolean isLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == BaseUtils.getGameOrientation();
        // 计算广告尺寸缩放比例（以750为设计基准）
        final float factor = (isLandscape ? screenSize.y : screenSize.x) / 750.0F;
        Log.d(TAG, "Screen Size => isLandscape : " + isLandscape + " width : " + screenSize.x + " height => " + screenSize.y);

        // 计算广告实际尺寸和位置
        int adX = (int) (x * factor);
        int adY = (int) (y * factor);

        int adWidth = (int) (width * factor);
        int adHeight = (int) (height * factor);

        Log.d(TAG, "Applovin Banner Layout => (" + adX + ", " + adY + ") [" + adWidth + ", " + adHeight + "]");

        // 获取或创建广告布局
        final RelativeLayout adLayout = getAdLayout(activity);
        // The overlay holds one banner at a time. Any earlier container and close button are
        // dropped, and the tag is stored for isAdVisible.
        adLayout.removeAllViews();
        adLayout.setTag(tag);

        // 创建广告图片容器
        RelativeLayout container = new RelativeLayout(activity);
        container.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adWidth, adHeight);
        // The container is pinned to the bottom of the overlay, so adY acts as a distance up from
        // the bottom edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // 根据对齐方式调整广告位置（坐标相对于左下角）
        switch (align) {
            // Each case moves the anchor point. 1 is the centre; 2, 3 and 4 are the top-left,
            // top-centre and top-right; 5 and 6 are left-middle and right-middle; 8 and 9 are
            // bottom-right and bottom-centre. For case 1 with adX=540, adY=288 and a 921x144 ad,
            // the results are adX=80 and adY=216.
            case 1:
                adX -= adWidth / 2;
                adY -= adHeight / 2;
                break;
            case 2:
                adY -= adHeight;
                break;
            case 3:
                adX -= adWidth / 2;
                adY -= adHeight;
                break;
            case 4:
                adX -= adWidth;
                adY -= adHeight;
                break;
            case 5:
                adY -= adHeight / 2;
                break;
            case 6:
                adX -= adWidth;
                adY -= adHeight / 2;
                break;
            case 8:
                adX -= adWidth;
                break;
            case 9:
                adX -= adWidth / 2;
                break;
            // Any other value, 7 included, keeps the bottom-left corner as the anchor.
            default:
                break;
        }

        // Only the left and bottom margins are set, so the layout works from the bottom-left.
        // Alignment shifts can make them negative, which pushes the ad partly off screen.
        params.setMargins(adX, 0, 0, adY);
        container.setLayoutParams(params);
        adLayout.addView(container);

        // 显示关闭按钮（如果需要）
        if (2 == mode || 3 == mode) {
            // 创建关闭按钮
            ImageView adClose = new ImageView(activity);
            int bannerCloseSize = (int) (48 * factor);
            adClose.setImageResource(R.drawable.applovin_wonder_button_close);

            // The button is 48 design units square, scaled by the same factor. Its bottom-left
            // corner sits on the ad's top-right corner.
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(bannerCloseSize, bannerCloseSize);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            closeParams.setMargins(adX + adWidth, 0, 0, adY + adHeight);  // 靠近广告右上角

            adClose.setLayoutParams(closeParams);
            adClose.setScaleType(ImageView.ScaleType.FIT_XY);
            adClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeBannerAd();
                }
            });

            // 将关闭按钮添加到广告布局中
            adLayout.addView(adClose);
        }

        // 设置广告布局容器可见
        adLayout.setVisibility(View.VISIBLE);
        return container;
    }

    private RelativeLayout _adLayout = null;

    /**
     * Creates the overlay once and adds it to the activity's frame layout, hidden. Later calls
     * reuse it, and getAdContainer makes it visible.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (null == _adLayout) {
            _adLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            _adLayout.setLayoutParams(params);
            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);

            activity.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    /**
     * 判断广告是否可见
     *
     * @param tag 广告标签
     * @return 广告是否可见的布尔值，true表示可见，false表示不可见
     */
    boolean isAdVisible(int tag) {
        // A tag of zero or below matches any visible banner, and so does an overlay without a tag.
        // Otherwise the stored tag must equal the one asked for.
        boolean ret = false;
        if (_adLayout != null) {
            if (_adLayout.getVisibility() == View.VISIBLE && _adLayout.getChildCount() > 0) {
                if (tag <= 0) {
                    ret = true;
                } else if (_adLayout.getTag() == null) {
                    ret = true;
                } else {
                    try {
                        // If the stored tag cannot be read as an int, the catch below still
                        // answers true.
                        if ((int) _adLayout.getTag() == tag) {
                            ret = true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Applovin BannerAd isAdVisible Error => " + e, e);
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 清除广告布局
     * 隐藏并重置广告布局和广告图片容器
     *
     * @return 清除前广告布局是否可见
     */
    private boolean clearAdLayout(boolean onUiThread) {
        // The container reference is dropped at once, even when cleanup is posted. An onAdLoaded
        // arriving for the old view then finds no container and takes the failure path.
        _adContainer = null;
        if (null == _adLayout) {
            return false;
        }
        // The visibility is read before cleanup runs. When cleanup is posted, the returned value
        // reflects the state at call time.
        boolean ret = _adLayout.getVisibility() == View.VISIBLE;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //close origin ad view.
                    if (mAdView != null) {
                        mAdView.setVisibility(View.GONE);
                        // Auto refresh is stopped and the view destroyed before the reference is
                        // dropped, so the detached view neither keeps loading nor calls back.
                        mAdView.stopAutoRefresh();
                        mAdView.destroy();
                        mAdView = null;
                    }

                    _adLayout.removeAllViews();
                    _adLayout.setTag(null);
                    _adLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "Applovin BannerAd clearAdLayout Error => " + e, e);
                }
            }
        };
        // true posts the cleanup to the UI thread, for callers that may be off it. false runs it
        // inline, for callers already on the UI thread.
        if (onUiThread) {
            _activity.runOnUiThread(runnable);
        } else {
            runnable.run();
        }

        return ret;
    }

    /**
     * 以下是Applovin横幅广告相关的回调方法，用于处理广告的加载、显示、点击等事件
     */

    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.d(TAG, "Applovin BannerAd onAdExpanded.");
    }


    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.d(TAG, "Applovin BannerAd onAdCollapsed.");
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d(TAG, "Applovin BannerAd onAdLoaded.");

        // Both the container and the view must still exist. If the banner was cleared or rebuilt
        // meanwhile, this load is treated as a failure.
        if (_adContainer != null && mAdView != null) {
            _adContainer.setVisibility(View.VISIBLE);
            // Auto refresh calls onAdLoaded again on each new fill, but the view is already
            // visible by then. This keeps refresh from being restarted and load and show from
            // being reported more than once.
            if (mAdView.getVisibility() != View.VISIBLE) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.startAutoRefresh();
                // 上报加载成功和展示
                ADManager.getInstance().onAdEvent(4, 2, ApplovinAdProvider.providerId, _adId, null);
                ADManager.getInstance().onAdEvent(4, 3, ApplovinAdProvider.providerId, _adId, null);
            }
        } else {
            Log.e(TAG, "Applovin AdContainer or adView is not ready.");
            //close origin ad view.
            closeBannerAd();
            onFail();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d(TAG, "Applovin BannerAd onAdClicked.");
        // 上报点击
        ADManager.getInstance().onAdEvent(4, 4, ApplovinAdProvider.providerId, _adId, null);
    }


    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // A load failure tears down the view and overlay first, then counts toward the lockout in
        // onFail.
        Log.e(TAG, "Applovin BannerAd onAdFailed => " + adUnitId + " : " + error);
        //close origin ad view.
        closeBannerAd();
        onFail();
    }


    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        Log.d(TAG, "Applovin BannerAd onAdDisplayFailed.");
        //close origin ad view.
        closeBannerAd();
        onFail();
    }


    //unimplemented API
    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    /**
     * Callers poll this code to decide whether to call showBannerAd or wait.
     */
    int getAdStatus() {
        return adStatus;
    }

    /**
     * Returns the design size as "width,height", not the scaled on-screen size.
     */
    String getBannerAdSize() {
        return DESIGNED_AD_WIDTH + "," + DESIGNED_AD_HEIGHT;
    }
}
