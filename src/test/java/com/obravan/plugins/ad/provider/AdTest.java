/*
 * Drives the AppLovin ad provider as the game activity starts it through ADManager. SDK callbacks
 * are posted to the main looper, so each test calls idle() to run them before it checks state. The
 * event codes that each ad type received are read back from ADManager's ENJOY_AD log lines. The
 * banner and native tests check that positions given on a 750-unit-wide design screen are scaled
 * to the real screen width and truncated to whole pixels.
 */
package com.obravan.plugins.ad.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxError;
import com.obravan.app.GameActivity;
import com.obravan.config.ExConfigUpdater;
import com.obravan.plugins.ad.ADManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The AppLovin provider as the game screen starts it through ADManager.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    private GameActivity activity;
    private ApplovinAdProvider provider;

    @Before
    public void startGameScreen() throws Exception {
        // The error reset waits "ereset" ms of real time (the app reads the JVM's clock): 1 s here.
        ExConfigUpdater.getLocalConfig().getJSONObject("ad").getJSONObject("ext").put("ereset", 1000);
        // The ereset value is changed before setup, so it is already in place when the activity
        // starts ADManager and the provider.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        provider = (ApplovinAdProvider) ADManager.getInstance().getProvider();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, which is where the SDK delivers its
        // init, load and show callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events that ADManager received for one ad type, in order. */
    private static List<String> events(int adType) {
        // Keeps only the single character after the prefix, so "ADManager onAdEvent => 3 : 2..."
        // yields "2". An event code with more than one digit would be cut to its first digit.
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENJOY_AD")) {
            String prefix = "ADManager onAdEvent => " + adType + " : ";
            if (item.msg.startsWith(prefix)) {
                events.add(item.msg.substring(prefix.length(), prefix.length() + 1));
            }
        }
        return events;
    }

    @Test
    public void sdkReadyReplaysDeferredInitAd() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENJOY_AD")) {
            messages.add(item.msg);
        }
        // The retry line must come before the initialized line, and an indexOf of -1 for either
        // fails the check. After that, all four ad types report status 1, which shows the deferred
        // request ran once the SDK was ready.
        int deferred = messages.indexOf("Applovin SDK Initializing, retry later.");
        assertTrue(deferred >= 0 && deferred < messages.indexOf("Applovin AD Initialized."));
        for (int adType : new int[]{3, 4, 5, 7}) {
            assertEquals(1, provider.getAdStatus(activity, adType));
        }
    }

    @Test
    public void interstitialLoadShowClose() {
        idle();
        // loadAd returns 1 when it accepts the request. The filled load only arrives once the
        // looper is idled, and the status is then 3.
        assertEquals(1, provider.loadAd(activity, 3));
        idle();
        assertEquals(3, provider.getAdStatus(activity, 3));
        // The display and hide callbacks are posted as well, so the status reaches 5 only after
        // the next idle.
        assertEquals(1, provider.showInterstitialAd(activity));
        idle();
        assertEquals(5, provider.getAdStatus(activity, 3));
        assertEquals(Arrays.asList("2", "3", "5"), events(3));
    }

    @Test
    public void rewardedAlsoRewards() {
        idle();
        provider.loadAd(activity, 7);
        idle();
        assertEquals(1, provider.showRewardAd(activity, null));
        idle();
        assertEquals(5, provider.getAdStatus(activity, 7));
        // The reward callback arrives between display and hide, and event 6 sits between 3 and 5
        // to match.
        assertEquals(Arrays.asList("2", "3", "6", "5"), events(7));
    }

    @Test
    public void bannerShowsAtScaledPositionAndCloses() {
        idle();
        assertEquals("640,100", provider.getBannerAdSize(activity));
        provider.loadAd(activity, 4);
        // Mode 2 adds the close button; align 9 puts the banner's bottom centre at (375, 40).
        assertEquals(1, provider.showBannerAd(activity, 2, 9, 375, 40, 640, 100, 1));
        idle();
        RelativeLayout adLayout = (RelativeLayout) activity.getFrameLayout().getChildAt(0);
        assertEquals(2, adLayout.getChildCount());
        // Design coordinates assume a screen 750 units wide, and the factor converts them to
        // pixels.
        float factor = activity.getResources().getDisplayMetrics().widthPixels / 750f;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adLayout.getChildAt(0).getLayoutParams();
        assertEquals((int) (640 * factor), params.width);
        // Align 9 centres the banner on x. On a 750 px screen the factor is 1 and the margin is
        // 375 - 640/2 = 55. Each term is truncated to int on its own, and the test repeats that
        // rounding.
        assertEquals((int) (375 * factor) - (int) (640 * factor) / 2, params.leftMargin);
        assertEquals((int) (40 * factor), params.bottomMargin);
        assertEquals(1, provider.isAdVisible(activity, 4, 1));
        assertEquals(0, provider.isAdVisible(activity, 4, 2));

        // Child 1 is the close button that mode 2 added. Clicking it hides the whole ad layout and
        // emits event 5.
        adLayout.getChildAt(1).performClick();
        idle();
        assertEquals(View.GONE, adLayout.getVisibility());
        assertEquals(0, provider.isAdVisible(activity, 4, 0));
        assertEquals(Arrays.asList("2", "3", "5"), events(4));

        // A second show reuses the ad layout.
        provider.loadAd(activity, 4);
        // Mode 0 adds no close button. Nothing closes this ad, so the events gain only 2 and 3.
        provider.showBannerAd(activity, 0, 9, 375, 0, 640, 100, 0);
        idle();
        assertEquals(1, provider.isAdVisible(activity, 4, 0));
        assertEquals(Arrays.asList("2", "3", "5", "2", "3"), events(4));
    }

    @Test
    public void nativeShowsAtScaledPositionAndCloses() {
        idle();
        assertEquals("640,100", provider.getNativeAdSize(activity));
        provider.loadAd(activity, 5);
        // Mode 1 has no close button; align 4 puts the ad's top-right corner at (700, 900).
        provider.showNativeAd(activity, 1, 4, 700, 900, 600, 500, 0);
        idle();
        RelativeLayout adLayout = (RelativeLayout) activity.getFrameLayout().getChildAt(0);
        // Mode 1 adds no close button, so the layout holds only the ad view.
        assertEquals(1, adLayout.getChildCount());
        float factor = activity.getResources().getDisplayMetrics().widthPixels / 750f;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adLayout.getChildAt(0).getLayoutParams();
        // Align 4 anchors the top-right corner, so each margin is the scaled position minus the
        // scaled size. On a 750 px screen that gives 700 - 600 = 100 and 900 - 500 = 400.
        assertEquals((int) (700 * factor) - (int) (600 * factor), params.leftMargin);
        assertEquals((int) (900 * factor) - (int) (500 * factor), params.bottomMargin);
        assertEquals(1, provider.isAdVisible(activity, 5, 0));

        // The ad is closed through the provider rather than a button, and closeNativeAd returns 1
        // when it acts.
        assertEquals(1, provider.closeNativeAd(activity, 0));
        idle();
        assertEquals(0, provider.isAdVisible(activity, 5, 0));
        assertEquals(Arrays.asList("2", "3", "5"), events(5));

        // A second show reuses the ad layout.
        provider.loadAd(activity, 5);
        provider.showNativeAd(activity, 1, 4, 700, 900, 600, 500, 0);
        idle();
        assertEquals(1, provider.isAdVisible(activity, 5, 0));
        assertEquals(Arrays.asList("2", "3", "5", "2", "3"), events(5));
    }

    @Test
    public void fourthFailureCoolsDownUntilReset() throws Exception {
        idle();
        Field field = ApplovinAdProvider.class.getDeclaredField("mInterstitialAdProvider");
        field.setAccessible(true);
        // The sub-provider field is private, so the test reaches it by reflection and feeds it
        // load failures directly.
        ApplovinInterstitialAdProvider interstitial = (ApplovinInterstitialAdProvider) field.get(provider);
        for (int i = 0; i < 3; i++) {
            interstitial.onAdLoadFailed("interstitial-unit-1", new MaxError("no fill"));
        }
        // Three failures leave the status at 1, and the fourth turns it to 0.
        assertEquals(1, provider.getAdStatus(activity, 3));
        interstitial.onAdLoadFailed("interstitial-unit-1", new MaxError("no fill"));
        assertEquals(0, provider.getAdStatus(activity, 3));

        // Sleeps in real time past the 1 s ereset, because the provider checks the JVM clock and
        // not the looper's clock.
        Thread.sleep(1100);
        // ADManager calls onUpdate every 10 s; the provider passes it on once a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten looper seconds run ADManager's update once, but the provider's own minute has not
        // passed, so the status stays 0.
        assertEquals(0, provider.getAdStatus(activity, 3));
        Field lastCheck = ApplovinAdProvider.class.getDeclaredField("lastCheckTimeStamp");
        lastCheck.setAccessible(true);
        // Moving lastCheckTimeStamp 61 s into the past makes the next update pass through, which
        // brings the status back to 1.
        lastCheck.setLong(provider, System.currentTimeMillis() - 61 * 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, provider.getAdStatus(activity, 3));
        // Each of the four load failures emitted event 1.
        assertEquals(Arrays.asList("1", "1", "1", "1"), events(3));
    }
}
