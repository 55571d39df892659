/*
 * Drives the ad manager under Robolectric: each test calls it from the test thread, then drains
 * its worker looper and the main looper so every queued job and SDK report runs. A dynamic proxy
 * records, in order, the name of each callback method the manager invokes, and tests compare that
 * list with the sequence they expect. Each test starts from a fresh manager singleton and a fresh
 * shared rewarded video ad. Reflection reads back the request, unit id and size that each ad was
 * last given.
 */
package onetouch.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AdMobManagerTest {

    /**
     * Names of invoked callback methods, kept in call order with repeats, because tests assert
     * exact sequences such as two failures in a row.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * One proxy answers every AdCallback method; returning null suits them because all of them are
     * void.
     */
    private final AdCallback callback = (AdCallback) Proxy.newProxyInstance(
            AdCallback.class.getClassLoader(), new Class<?>[]{AdCallback.class},
            (proxy, method, args) -> {
                heard.add(method.getName());
                return null;
            });
    private Activity activity;
    private FrameLayout layout;
    private AdMobManager manager;

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance build a new manager for this test's activity.
        // Clearing the SDK's static rewarded ad makes the next getRewardedVideoAdInstance create a
        // new one, with no listener or load left from an earlier test.
        ReflectionHelpers.setStaticField(AdMobManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MobileAds.class, "rewardedVideoAd", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        manager = AdMobManager.getInstance(activity);
    }

    @After
    public void tearDown() {
        // Quitting the worker thread keeps each test's thread from outliving it.
        manager.handlerThread.quit();
    }

    /** Runs the worker's and then the UI thread's work until both are done. */
    private void settle() {
        // One pass is not enough, because a step on one looper can queue the next step on the
        // other, as when a close on the main looper leads to a reload. The chains these tests
        // start finish within four rounds.
        for (int round = 0; round < 4; round++) {
            shadowOf(manager.workerHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Clearing after the drain drops onInitialized, so later assertions see only what the test
     * itself triggers.
     */
    private void initialize(boolean preload, boolean personalized, boolean childDirected, boolean testMode) {
        manager.initialize(preload, personalized, childDirected, testMode, callback);
        settle();
        heard.clear();
    }

    /** The npa extra and the child-directed tag of the request that an ad was last loaded with. */
    private static List<Object> settingsOf(Object ad) {
        // Reads the npa string under the AdMobAdapter key, so this throws if the last request
        // carried no extras bundle under that key.
        Object request = ReflectionHelpers.getField(ad, "request");
        Map<Class<?>, Bundle> extras = ReflectionHelpers.getField(request, "networkExtras");
        return Arrays.asList(extras.get(AdMobAdapter.class).getString("npa"),
                ReflectionHelpers.getField(request, "childDirected"));
    }

    @Test
    public void initializeReportsOnceAndLaterCallsChangeNothing() {
        manager.initialize(false, true, false, false, callback);
        settle();
        assertEquals(Arrays.asList("onInitialized"), heard);

        // These flags differ from the first call's, yet the request below still carries npa "0"
        // and no child tag, and no second onInitialized is heard, so only the first initialize
        // counts.
        manager.initialize(false, false, true, true, callback);
        manager.loadInterstitial("interstitial-unit");
        manager.requestInterstitial();
        settle();
        assertEquals(Arrays.asList("onInitialized", "onInterstitialLoaded"), heard);
        Object interstitial = ReflectionHelpers.getField(manager, "interstitialAd");
        assertEquals(Arrays.asList("0", false), settingsOf(interstitial));
        assertEquals("interstitial-unit", ReflectionHelpers.getField(interstitial, "adUnitId"));
    }

    @Test
    public void bannerLoadsShowsAndHides() {
        initialize(false, true, false, false);
        manager.initBanner("banner-unit");
        settle();
        AdView banner = (AdView) layout.getChildAt(0);
        // initBanner adds the view to the layout hidden, before any load has reported.
        assertEquals(View.GONE, banner.getVisibility());

        manager.showBanner(null, null);
        settle();
        assertEquals(Arrays.asList("onBannerLoaded"), heard);
        assertTrue(manager.getBannerLoaded());

        manager.showBannerAd();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(heard.contains("onBannerShown"));

        manager.hideBanner();
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(heard.contains("onBannerHidden"));

        heard.clear();
        // A position and a size replace the view: the layout still holds one child, but it is a
        // new AdView with the BANNER size, placed top and centre.
        manager.showBanner("TOP", "BANNER");
        settle();
        assertEquals(Arrays.asList("onBannerLoaded"), heard);
        assertEquals(1, layout.getChildCount());
        AdView moved = (AdView) layout.getChildAt(0);
        assertNotSame(banner, moved);
        assertSame(AdSize.BANNER, ReflectionHelpers.getField(moved, "adSize"));
        assertEquals(Gravity.TOP | Gravity.CENTER, ((FrameLayout.LayoutParams) moved.getLayoutParams()).gravity);

        // A recreated activity gets the banner in its own layout, not in the destroyed one.
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout recreatedLayout = new FrameLayout(recreated);
        recreated.setContentView(recreatedLayout);
        AdMobManager.getInstance(recreated).initBanner("banner-unit");
        settle();
        assertTrue(recreatedLayout.getChildAt(0) instanceof AdView);
    }

    @Test
    public void bannerFailsBeforeItsUnitIdOrWithAnEmptyOne() {
        initialize(false, true, false, false);
        // Without initBanner, both calls report failure at once, with no drain needed.
        manager.showBanner(null, null);
        manager.showBannerAd();
        assertEquals(Arrays.asList("onBannerFailed", "onBannerFailed"), heard);

        heard.clear();
        // An empty unit id lets the load run but fail on the main looper; showBannerAd then fails
        // as well, because nothing loaded.
        manager.initBanner("");
        manager.showBanner(null, null);
        settle();
        manager.showBannerAd();
        assertEquals(Arrays.asList("onBannerFailed", "onBannerFailed"), heard);
        assertFalse(manager.getBannerLoaded());
    }

    @Test
    public void interstitialPreloadsShowsAndReloadsAfterClose() {
        // With preload on, loadInterstitial alone yields onInterstitialLoaded once the loopers
        // drain, with no requestInterstitial.
        initialize(true, true, false, false);
        manager.loadInterstitial("interstitial-unit");
        settle();
        assertEquals(Arrays.asList("onInterstitialLoaded"), heard);
        assertTrue(manager.isInterstitialLoaded());

        heard.clear();
        manager.showInterstitial();
        settle();
        // Loaded follows closed because the manager loads again after the ad closes, so a second
        // show can follow.
        assertEquals(Arrays.asList("onInterstitialShown", "onInterstitialClosed", "onInterstitialLoaded"), heard);
        assertTrue(manager.isInterstitialLoaded());
    }

    @Test
    public void interstitialFailsBeforeInitializeWhenNothingIsLoadedOrRefusedAndWithoutAnActivity() {
        // No drain follows initialize, so its completion is still queued when the request is made;
        // the failure below is reported synchronously.
        manager.initialize(false, true, false, false, callback);
        manager.loadInterstitial("");
        manager.requestInterstitial();
        assertEquals(Arrays.asList("onInterstitialFailed"), heard);
        settle();

        heard.clear();
        assertFalse(manager.isInterstitialLoaded());
        manager.showInterstitial();
        settle();
        // With nothing loaded, showInterstitial produces two failure reports here.
        assertEquals(Arrays.asList("onInterstitialFailed", "onInterstitialFailed"), heard);

        heard.clear();
        // The old worker is stopped before the singleton is rebuilt on the Application context
        // instead of an Activity.
        manager.handlerThread.quit();
        ReflectionHelpers.setStaticField(AdMobManager.class, "instance", null);
        manager = AdMobManager.getInstance(RuntimeEnvironment.getApplication());
        initialize(false, true, false, false);
        assertFalse(manager.isInterstitialLoaded());
        manager.showInterstitial();
        // Both failures arrive without a drain.
        assertEquals(Arrays.asList("onInterstitialFailed", "onInterstitialFailed"), heard);
    }

    @Test
    public void rewardedVideoRequestedRightAfterItsLoadIsShownAndRewarded() {
        initialize(false, true, false, false);
        // The worker is held busy, so the request comes before the load's work runs there.
        CountDownLatch busy = new CountDownLatch(1);
        // This job blocks the worker until the latch opens, so the load queued next has not run
        // when requestRewardedVideo is called.
        manager.workerHandler.post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        manager.loadRewardedVideo("rewarded-unit");
        manager.requestRewardedVideo();
        busy.countDown();
        settle();
        assertTrue(manager.isRewardedVideoLoaded());
        manager.requestRewardedVideo();
        settle();
        // The early request and the later one each yield onRewardedVideoLoaded.
        assertEquals(Arrays.asList("onRewardedVideoLoaded", "onRewardedVideoLoaded"), heard);

        heard.clear();
        manager.showRewardedVideo();
        settle();
        assertEquals(Arrays.asList("onRewardedVideoOpened", "onRewardedVideoRewarded"), heard);
        // show clears the SDK's loaded flag, so the ad counts as unloaded once it has played.
        assertFalse(manager.isRewardedVideoLoaded());
    }

    @Test
    public void rewardedVideoFailsWithoutUnitIdRefusedOrUnloadedAndCancelsUnrewarded() {
        initialize(false, true, false, false);
        manager.requestRewardedVideo();
        manager.loadRewardedVideo("");
        manager.requestRewardedVideo();
        settle();
        manager.showRewardedVideo();
        settle();
        // Four calls give three failures: a request before any unit id, a request after an empty
        // id, and a show with nothing loaded.
        assertEquals(Arrays.asList("onRewardedVideoFailed", "onRewardedVideoFailed", "onRewardedVideoFailed"),
                heard);

        heard.clear();
        RewardedVideoAdListener listener = ReflectionHelpers.getField(
                MobileAds.getRewardedVideoAdInstance(activity), "listener");
        // Calling the manager's listener directly plays an open and a close with no onRewarded in
        // between, which the manager reports as a cancellation.
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdClosed();
        assertEquals(Arrays.asList("onRewardedVideoOpened", "onRewardedVideoCancelled"), heard);
    }

    @Test
    public void requestsCarryNpaAndChildDirectedTagAndTestModeUsesTestUnits() {
        // Not personalized, child directed, test mode.
        initialize(false, false, true, true);
        manager.initBanner("banner-unit");
        manager.loadInterstitial("interstitial-unit");
        manager.loadRewardedVideo("rewarded-unit");
        manager.showBanner(null, null);
        manager.requestInterstitial();
        manager.requestRewardedVideo();
        settle();

        Object[] ads = {layout.getChildAt(0), ReflectionHelpers.getField(manager, "interstitialAd"),
                MobileAds.getRewardedVideoAdInstance(activity)};
        for (Object ad : ads) {
            // Each of the three loads carries npa "1" and the child-directed tag.
            assertEquals(Arrays.asList("1", true), settingsOf(ad));
        }
        // In test mode, fixed test ids replace the unit ids passed in. The rewarded id is read
        // from the manager, because RewardedVideoAd takes its id as a loadAd argument and keeps
        // only the request.
        assertEquals("ca-app-pub-3940256099942544/6300978111", ReflectionHelpers.getField(ads[0], "adUnitId"));
        assertEquals("ca-app-pub-3940256099942544/1033173712", ReflectionHelpers.getField(ads[1], "adUnitId"));
        assertEquals("ca-app-pub-3940256099942544/5224354917",
                ReflectionHelpers.getField(manager, "rewardedAdUnitId"));
    }
}
