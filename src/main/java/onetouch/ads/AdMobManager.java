/*
 * Wraps the Google Mobile Ads SDK in one shared manager that builds, loads and shows banner,
 * interstitial and rewarded-video ads for the current activity, and reports each outcome through
 * an AdCallback. Work is split across two threads. Ad requests are built on a private
 * HandlerThread through workerHandler, while view and ad-object calls are posted back with
 * Activity.runOnUiThread. The expected order is: initialize, which stores options and callback and
 * sets initialized once the SDK reports completion; then initBanner, loadInterstitial or
 * loadRewardedVideo to create ad objects and unit ids; then the request and show methods. Those
 * fail early through the callback when the earlier steps have not run. Most methods cast the
 * stored context to Activity, and a non-activity context makes those calls log or report failure
 * and return.
 */
package onetouch.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdMobManager {

    /**
     * Monitor used only for the creation step in getInstance; static so it exists before any
     * manager does.
     */
    private static final Object LOCK = new Object();
    /**
     * Set by initBanner and reused unchanged when showBanner rebuilds the view for a new size;
     * showBanner treats null as no banner set up and reports onBannerFailed.
     */
    private String bannerAdUnitId;
    /**
     * Replaced by every getInstance call. The worker-thread runnables of initialize and
     * loadRewardedVideo read whatever value it holds when they run, not when they were posted.
     */
    private Context context;
    /**
     * Set by onRewarded, then read and cleared by onRewardedVideoAdClosed, so each close reports
     * either rewarded or cancelled for that viewing.
     */
    private boolean rewardEarned;
    /**
     * Created on the worker thread by the first loadRewardedVideo. While null,
     * isRewardedVideoLoaded returns false and requestRewardedVideo reports onRewardedVideoFailed.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * First id passed to loadRewardedVideo, or the fixed test-mode id; it is sent with every
     * rewarded loadAd call.
     */
    private String rewardedAdUnitId;
    /**
     * Set by initialize and called by the ad listeners and most failure paths without a null
     * check, so initialize should come before any method that can report.
     */
    private AdCallback callback;
    /**
     * Created once by loadInterstitial; its listener starts a new request after each close.
     */
    private InterstitialAd interstitialAd;
    /**
     * Non-null only after loadInterstitial; requestInterstitial reports failure while it is null.
     */
    private String interstitialAdUnitId;
    /**
     * Written into the npa extra of every ad request: true sends "0", false sends "1".
     */
    private boolean personalizedAds;
    /**
     * When true, each request is tagged for child-directed treatment; false leaves the tag unset
     * rather than setting it to false.
     */
    private boolean childDirected;
    /**
     * Read only when a unit id is chosen, so it affects only ad objects set up after initialize
     * has stored it.
     */
    private boolean testMode;
    /**
     * When true, loadInterstitial requests an ad at once instead of waiting for
     * requestInterstitial.
     */
    private boolean preloadInterstitial;
    /**
     * Current banner view. showBanner may destroy and replace it, so the UI runnables read the
     * field when they run instead of keeping their own reference.
     */
    private AdView bannerView;
    /**
     * Volatile, so a thread that sees a non-null value also sees the fully constructed manager.
     */
    private static volatile AdMobManager instance;
    /**
     * True after the current view reports a load, false after a failed load. showBanner also
     * clears it when size or position changes, which forces a new request for the rebuilt or moved
     * view.
     */
    public boolean bannerLoaded;
    /**
     * Posts work to the background looper that builds ad requests and starts SDK initialization.
     */
    protected Handler workerHandler;
    protected HandlerThread handlerThread;
    /**
     * Set in the SDK's completion listener, not when initialize returns. Calls made right after
     * initialize can still see false and report failure.
     */
    protected boolean initialized;
    /**
     * New id from View.generateViewId for each banner view; hideBanner and showBannerAd look the
     * view up in the activity by this id.
     */
    private int bannerViewId;

    /**
     * Private, so only getInstance creates it. The worker thread starts here, before any method
     * can post to workerHandler.
     */
    private AdMobManager(Context context) {
        this.context = context;

        // Create AdsManagerHandlerThread to perform long-running tasks in the background
        handlerThread = new HandlerThread("AdsManagerHandlerThread");
        // The thread must be started before getLooper, or there is no looper to build the Handler
        // on.
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Double-checked locking on the volatile instance makes one manager for all callers. Each call
     * hands it the caller's context, so a recreated activity replaces the destroyed one.
     */
    public static AdMobManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) instance = new AdMobManager(context);
            }
        }
        // Runs outside the lock on every call, including the first, so the newest caller's context
        // replaces the stored one.
        instance.context = context;
        return instance;
    }

    // Hook called before every ad request; does nothing by default
    public void beforeAdRequest() {

    }

    /**
     * Builds a hidden SMART_BANNER AdView anchored bottom-center, wires its listener to the
     * callback and attaches it to the activity's root layout. It does not request an ad;
     * showBanner does that. The stored bannerAdUnitId is what lets showBanner proceed, and
     * testMode is read here, so initialize should already have run.
     */
    public void initBanner(String adUnitId) {
        Log.d("OneTouchAds", "Start AdMob Banner");

        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            Log.d("OneTouchAds", "Failed to start AdMob Banner. Context doesn't belong to an activity.");
            return;
        }

        try {
            // The view is built on the calling thread; it is attached to the layout later, on the
            // UI thread.
            bannerView = new AdView(this.context);
            bannerViewId = View.generateViewId();
            bannerView.setId(bannerViewId);

            // Position the ad on the bottom and centered of the screen by default.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
            bannerView.setLayoutParams(params);
            bannerView.setAdSize(AdSize.SMART_BANNER);

            // In test mode a fixed unit id replaces adUnitId, and the chosen id is kept for
            // showBanner's rebuilds.
            bannerAdUnitId = testMode ? "ca-app-pub-3940256099942544/6300978111" : adUnitId;
            bannerView.setAdUnitId(bannerAdUnitId);

            // On failure the view becomes INVISIBLE and keeps its layout space, unlike the GONE
            // used when it is hidden or re-added.
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    bannerLoaded = true;
                    AdMobManager.this.callback.onBannerLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    bannerLoaded = false;
                    AdMobManager.this.callback.onBannerFailed();
                    if (bannerView != null) {
                        bannerView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                }
            });

            // Attaching must happen on the UI thread. The runnable reads bannerView when it runs,
            // so a view replaced in between is the one attached.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Add the ad in the ViewGroup
                    if (bannerView != null) {
                        try {
                            final ViewGroup contentParent = activity.findViewById(Window.ID_ANDROID_CONTENT);
                            // The banner goes into the first child of the content frame, the
                            // activity's own root view, with the bottom-center params. It starts
                            // GONE, so nothing is visible until showBannerAd.
                            final ViewGroup contentView = (ViewGroup) contentParent.getChildAt(0);
                            contentView.addView(bannerView, params);
                            bannerView.setVisibility(View.GONE);
                        } catch (Error | Exception e) {
                            e.printStackTrace();
                            AdMobManager.this.callback.onBannerFailed();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares and requests a banner. With both arguments null, it keeps the current view and
     * position. Otherwise it removes the view, rebuilds it when adSize is given, and re-adds it at
     * the requested position, with each step posted to the UI thread in that order. It then
     * reports loaded if the flag is still set, or builds an AdRequest on the worker thread and
     * posts loadAd back to the UI thread. The view stays GONE either way; showBannerAd makes it
     * visible.
     */
    public void showBanner(String adPosition, String adSize) {
        // Needs initialize to have completed and initBanner to have stored a unit id; either
        // missing gives onBannerFailed and no request.
        if (!initialized || bannerAdUnitId == null) {
            callback.onBannerFailed();
            return;
        }

        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            Log.d("OneTouchAds", "Failed to request AdMob Banner. Context doesn't belong to an activity.");
            callback.onBannerFailed();
            return;
        }

        FrameLayout.LayoutParams params;

        if (adSize != null || adPosition != null) {
            // A new size or position means a new ad for the new view, so the loaded state is
            // dropped here.
            bannerLoaded = false;

            // The content views are looked up on the calling thread and captured by the removal
            // and re-adding runnables below.
            final ViewGroup contentParent = activity.findViewById(Window.ID_ANDROID_CONTENT);
            final ViewGroup contentView = (ViewGroup) contentParent.getChildAt(0);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);

            // runOnUiThread runs inline when already on the UI thread and otherwise queues in
            // posting order, so removal, rebuild and re-adding always happen in that sequence.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Remove the banner from its previous position
                    if (bannerView != null) {
                        bannerView.setVisibility(View.GONE);
                        contentView.removeView(bannerView);
                    }
                }
            });

            if (adSize != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bannerView != null) {
                                // The old view was already detached by the previous runnable;
                                // destroying it before replacing the field releases its ad
                                // resources.
                                bannerView.destroy();
                            }
                            bannerView = new AdView(context);
                            bannerViewId = View.generateViewId();
                            bannerView.setId(bannerViewId);
                            bannerView.setAdUnitId(bannerAdUnitId);
                            // Unrecognised names fall back to SMART_BANNER; for example,
                            // "SKYSCRAPER" gets the same size as "SMART_BANNER".
                            switch (adSize) {
                                case "BANNER":
                                    bannerView.setAdSize(AdSize.BANNER);
                                    break;
                                case "LEADERBOARD":
                                    bannerView.setAdSize(AdSize.LEADERBOARD);
                                    break;
                                case "FULL_BANNER":
                                    bannerView.setAdSize(AdSize.FULL_BANNER);
                                    break;
                                case "LARGE_BANNER":
                                    bannerView.setAdSize(AdSize.LARGE_BANNER);
                                    break;
                                case "MEDIUM_RECTANGLE":
                                    bannerView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                                    break;
                                case "SMART_BANNER":
                                    bannerView.setAdSize(AdSize.SMART_BANNER);
                                    break;
                                default:
                                    bannerView.setAdSize(AdSize.SMART_BANNER);
                            }
                            // Same load and failure handling as in initBanner, attached to the
                            // rebuilt view so its events still reach the callback.
                            bannerView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    bannerLoaded = true;
                                    AdMobManager.this.callback.onBannerLoaded();
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    bannerLoaded = false;
                                    AdMobManager.this.callback.onBannerFailed();
                                    if (bannerView != null) {
                                        bannerView.setVisibility(View.INVISIBLE);
                                    }
                                }

                                @Override
                                public void onAdLeftApplication() {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onBannerFailed();
                        }
                    }
                });
            }

            // A null position means BOTTOM. A value other than "BOTTOM" or "TOP", such as "LEFT",
            // matches no case below and keeps the bottom-center params built above.
            String position;
            if (adPosition != null) {
                position = adPosition;
            } else {
                position = "BOTTOM";
            }

            // Generate the position that the ad banner will be displayed there
            switch (position) {
                case "BOTTOM":
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
                    break;
                case "TOP":
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER);
                    break;
            }

            // Pass the layout parameters to the ad banner
            final FrameLayout.LayoutParams finalParams = params;
            // Re-adds whichever view bannerView holds when this runs, which is the rebuilt one if
            // adSize was given, and leaves it GONE.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Add the ad in the ViewGroup
                    if (bannerView != null) {
                        try {
                            bannerView.setLayoutParams(finalParams);
                            contentView.addView(bannerView, finalParams);
                            bannerView.setVisibility(View.GONE);
                        } catch (Error | Exception e) {
                            e.printStackTrace();
                            callback.onBannerFailed();
                        }
                    }
                }
            });
        }

        // If the banner is already loaded, skip the ad request and show it
        if (bannerLoaded) {
            // A call with size or position has just cleared the flag above, so this shortcut
            // applies to calls with both arguments null whose banner already loaded; the view is
            // not made visible here.
            callback.onBannerLoaded();
            return;
        }

        // The request is built on the worker thread. Its loadAd post is queued after the layout
        // runnables above, so it targets the view they leave in place.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle extras = new Bundle();
                    AdRequest.Builder builder = new AdRequest.Builder();

                    beforeAdRequest();

                    // Same request settings as the interstitial and rewarded requests, so all
                    // three formats share one consent and child-directed setup.
                    extras.putString("npa", personalizedAds ? "0" : "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    if (childDirected)
                        builder.tagForChildDirectedTreatment(true);

                    final AdRequest request = builder.build();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bannerView != null) {
                                // A view cleared in the meantime just drops the load; its listener
                                // reports the result later.
                                bannerView.loadAd(request);
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    callback.onBannerFailed();
                }
            }
        });
    }

    /**
     * Stores the options and callback, then starts MobileAds.initialize from the worker thread;
     * initialized and onInitialized follow in the SDK's completion listener. Once initialized is
     * true, later calls are ignored with a log and keep the first options. A second call before
     * completion stores its own options and callback and starts the SDK again.
     */
    public void initialize(boolean p_preloadInterstitial, boolean p_personalizedAds, boolean p_childDirectedTreatment, boolean p_testMode, AdCallback p_callback) {
        if (initialized) {
            Log.d("OneTouchAds", "AdMob SDK already initialized! Skipping initialisation.");
            return;
        }
        preloadInterstitial = p_preloadInterstitial;
        personalizedAds = p_personalizedAds;
        childDirected = p_childDirectedTreatment;
        testMode = p_testMode;
        callback = p_callback;

        Log.d("OneTouchAds", "Start One Touch AdMob");

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the context held in the field when the worker runs, which any getInstance
                // call in between may have replaced.
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        initialized = true;
                        Log.d("OneTouchAds", "One Touch AdMob initialized");
                        callback.onInitialized();
                    }
                });
            }
        });
    }

    /**
     * Sets the banner to GONE on the UI thread and reports onBannerHidden. With no banner view
     * yet, it returns without any callback.
     */
    public void hideBanner() {
        if (bannerView == null) {
            return;
        }

        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            // The inner catch guards the callback call itself, so a missing callback only prints a
            // trace here.
            try {
                callback.onBannerFailed();
                Log.d("OneTouchAds", "Failed to hide AdMob Banner. Context doesn't belong to an activity.");
            } catch (NullPointerException | ClassCastException e2) {
                e2.printStackTrace();
            }
            return;
        }

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The id lookup and the field refer to the same view, so only one branch
                    // runs and onBannerHidden is called once.
                    if (activity.findViewById(bannerViewId) != null) {
                        activity.findViewById(bannerViewId).setVisibility(View.GONE);
                        callback.onBannerHidden();
                    } else if (bannerView != null) {
                        bannerView.setVisibility(View.GONE);
                        callback.onBannerHidden();
                    }
                }
            });
        } catch (NullPointerException | ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the InterstitialAd and its listener on the first call only. Later calls keep the
     * first unit id and listener and can only trigger a preload. The listener maps SDK events to
     * the callback and starts the next request after each close.
     */
    public void loadInterstitial(String adUnitId) {
        Log.d("OneTouchAds", "Start AdMob Interstitial");

        try {
            if (interstitialAd == null) {
                // Built on the calling thread with the stored context, which this method does not
                // require to be an activity.
                interstitialAd = new InterstitialAd(context);
                // In test mode a fixed unit id replaces adUnitId; the id is stored for
                // requestInterstitial's null check.
                interstitialAdUnitId = this.testMode ? "ca-app-pub-3940256099942544/1033173712" : adUnitId;
                interstitialAd.setAdUnitId(interstitialAdUnitId);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        AdMobManager.this.callback.onInterstitialLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Code to be executed when an ad request fails.
                        AdMobManager.this.callback.onInterstitialFailed();
                    }

                    @Override
                    public void onAdOpened() {
                        // Code to be executed when the ad is displayed.
                        AdMobManager.this.callback.onInterstitialShown();
                    }

                    @Override
                    public void onAdClicked() {
                        // Code to be executed when the user clicks on an ad.
                    }

                    @Override
                    public void onAdClosed() {
                        // Code to be executed when the interstitial ad is closed.
                        AdMobManager.this.callback.onInterstitialClosed();

                        // Request a new interstitial in background
                        requestInterstitial();
                    }
                });
            }

            // Preload when preloadInterstitial is true
            if (preloadInterstitial) {
                // Goes through requestInterstitial's checks, so a preload before SDK
                // initialization completes reports onInterstitialFailed. With preloading off, the
                // first ad is fetched when the caller requests one or showInterstitial finds none
                // loaded.
                requestInterstitial();
            }
        } catch (NoClassDefFoundError | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the rewarded unit id on the calling thread. Then, on the worker thread, it fetches
     * the SDK's rewarded-video instance on the first call and posts its listener to the UI thread.
     * It does not request an ad; requestRewardedVideo does.
     */
    public void loadRewardedVideo(String adUnitId) {
        Log.d("OneTouchAds", "Start AdMob Reward Video");

        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            callback.onRewardedVideoFailed();
            Log.d("OneTouchAds", "Failed to request AdMob Interstitial. Context doesn't belong to an activity.");
            return;
        }

        // The unit id is set only once, before the work is handed to the worker, so that a request
        // made right after this call finds it. Later calls with another id do not change it.
        if (rewardedAdUnitId == null) {
            // In test mode a fixed unit id replaces adUnitId.
            rewardedAdUnitId = testMode ? "ca-app-pub-3940256099942544/5224354917" : adUnitId;
        }

        try {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The rewarded instance and listener are set only once.
                        if (rewardedVideoAd == null) {
                            // Fetched with the context the field holds when the worker runs.
                            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
                            // Started and completed events are ignored; the outcome of a viewing
                            // is decided on close from rewardEarned.
                            RewardedVideoAdListener listener = new RewardedVideoAdListener() {
                                @Override
                                public void onRewarded(RewardItem reward) {
                                    rewardEarned = true;
                                }

                                @Override
                                public void onRewardedVideoAdLeftApplication() {
                                }

                                @Override
                                public void onRewardedVideoAdClosed() {
                                    // For example, onRewarded followed by a close gives
                                    // onRewardedVideoRewarded, while a close without onRewarded
                                    // gives onRewardedVideoCancelled. The flag is then reset for
                                    // the next video.
                                    if (!rewardEarned) {
                                        callback.onRewardedVideoCancelled();
                                    } else {
                                        callback.onRewardedVideoRewarded();
                                    }
                                    rewardEarned = false;
                                }

                                @Override
                                public void onRewardedVideoAdLoaded() {
                                    callback.onRewardedVideoLoaded();
                                }

                                @Override
                                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                                    callback.onRewardedVideoFailed();
                                }

                                @Override
                                public void onRewardedVideoAdOpened() {
                                    callback.onRewardedVideoOpened();
                                }

                                @Override
                                public void onRewardedVideoStarted() {

                                }

                                @Override
                                public void onRewardedVideoCompleted() {

                                }
                            };

                            // The listener is attached on the UI thread, ahead of any load that a
                            // request posts there after this call.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rewardedVideoAd.setRewardedVideoAdListener(listener);
                                }
                            });
                        }
                    } catch (NoClassDefFoundError | Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NoClassDefFoundError | Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the flag kept by the banner listeners and cleared by showBanner; it makes no SDK
     * call.
     */
    public boolean getBannerLoaded() {
        return bannerLoaded;
    }

    /**
     * Asks the SDK on the UI thread and blocks the caller on a latch for up to five seconds. A
     * null interstitialAd returns false without posting. When called on the UI thread,
     * runOnUiThread runs the check inline, so the latch is already at zero and the wait returns at
     * once.
     */
    public boolean isInterstitialLoaded() {
        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            callback.onInterstitialFailed();
            Log.d("OneTouchAds", "Failed to request AdMob Rewarded Video. Context doesn't belong to an activity.");
            return false;
        }

        if (interstitialAd != null) {
            try {
                // A one-element array lets the runnable write a result that this method reads
                // after the wait.
                final boolean[] result = {false};
                final CountDownLatch latch = new CountDownLatch(1);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result[0] = interstitialAd.isLoaded();
                        } catch (NoClassDefFoundError | Exception e) {
                            e.printStackTrace();
                        }
                        // The catch sits inside the runnable, so countDown still runs when
                        // isLoaded throws and the caller is not held for the full timeout.
                        latch.countDown();
                    }
                });

                // Wait for the activity#runOnUiThread method to complete
                latch.await(5, TimeUnit.SECONDS);

                // The await result is ignored; after a timeout this returns result[0] as it
                // stands, false unless the check finished late.
                return result[0];
            } catch (NoClassDefFoundError | Exception ex) {
                // An interrupt during the wait lands here, and the method returns false.
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same latch pattern as isInterstitialLoaded, for the rewarded video. It returns false until
     * loadRewardedVideo's worker step has created the ad object.
     */
    public boolean isRewardedVideoLoaded() {
        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            callback.onRewardedVideoFailed();
            Log.d("OneTouchAds", "Failed to request AdMob Rewarded Video. Context doesn't belong to an activity.");
            return false;
        }

        if (rewardedVideoAd != null) {
            try {
                final boolean[] result = {false};
                final CountDownLatch latch = new CountDownLatch(1);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result[0] = rewardedVideoAd.isLoaded();
                        } catch (NoClassDefFoundError | Exception e) {
                            e.printStackTrace();
                        }
                        latch.countDown();
                    }
                });

                // Wait for the activity#runOnUiThread method to complete
                latch.await(5, TimeUnit.SECONDS);

                return result[0];
            } catch (NoClassDefFoundError | Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reports onInterstitialFailed at once when initialization has not completed or
     * loadInterstitial has not stored a unit id. Otherwise it builds the AdRequest on the worker
     * thread and, on the UI thread, loads only when no ad is waiting. An ad already loaded is
     * reported through onInterstitialLoaded instead.
     */
    public void requestInterstitial() {
        if (!initialized || interstitialAdUnitId == null) {
            callback.onInterstitialFailed();
            return;
        }

        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            callback.onInterstitialFailed();
            Log.d("OneTouchAds", "Failed to request AdMob Rewarded Video. Context doesn't belong to an activity.");
            return;
        }
        try {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle extras = new Bundle();
                        AdRequest.Builder builder = new AdRequest.Builder();

                        beforeAdRequest();

                        extras.putString("npa", personalizedAds ? "0" : "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        if (childDirected)
                            builder.tagForChildDirectedTreatment(true);
                        final AdRequest request = builder.build();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null ad object here drops the request without any callback.
                                if (interstitialAd != null) {
                                    if (!interstitialAd.isLoaded()) {
                                        interstitialAd.loadAd(request);
                                    } else {
                                        callback.onInterstitialLoaded();
                                    }
                                }
                            }
                        });
                    } catch (NoClassDefFoundError | Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NoClassDefFoundError | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same checks and thread path as requestInterstitial, for the rewarded video. Both the SDK
     * initialization and loadRewardedVideo's unit id must be in place, or onRewardedVideoFailed is
     * reported at once.
     */
    public void requestRewardedVideo() {
        if (!initialized || rewardedAdUnitId == null) {
            callback.onRewardedVideoFailed();
            return;
        }

        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            callback.onRewardedVideoFailed();
            Log.d("OneTouchAds", "Failed to request AdMob Rewarded Video. Context doesn't belong to an activity.");
            return;
        }
        try {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle extras = new Bundle();
                        AdRequest.Builder builder = new AdRequest.Builder();

                        beforeAdRequest();

                        extras.putString("npa", personalizedAds ? "0" : "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                        if (childDirected)
                            builder.tagForChildDirectedTreatment(true);
                        final AdRequest request = builder.build();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A rewarded video that is already loaded is reported as loaded
                                // instead of being loaded again; a missing ad object fails.
                                if (rewardedVideoAd != null) {
                                    if (!rewardedVideoAd.isLoaded()) {
                                        // The rewarded instance takes the unit id on each load,
                                        // unlike the interstitial, whose id was set on the object.
                                        rewardedVideoAd.loadAd(rewardedAdUnitId, request);
                                        return;
                                    }
                                    Log.d("OneTouchAds", "Rewarded Video Ad is available");
                                    callback.onRewardedVideoLoaded();
                                    return;
                                }
                                callback.onRewardedVideoFailed();
                            }
                        });
                    } catch (NoClassDefFoundError | Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NoClassDefFoundError | Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the banner visible on the UI thread and reports onBannerShown. It fails at once unless
     * a view exists and its last load succeeded, so showBanner must have loaded an ad first.
     */
    public void showBannerAd() {
        if (!bannerLoaded || bannerView == null) {
            callback.onBannerFailed();
            return;
        }

        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            // The inner block returns after reporting. The code after it runs only if that report
            // throws ClassCastException.
            try {
                callback.onBannerFailed();
                Log.d("OneTouchAds", "Failed to show AdMob Banner. Context doesn't belong to an activity.");
                return;
            } catch (ClassCastException e2) {
                e2.printStackTrace();
            }
            callback.onBannerFailed();
            return;
        }

        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The id lookup and the field refer to the same view, so only one branch
                    // runs and onBannerShown is called once.
                    if (activity.findViewById(bannerViewId) != null) {
                        activity.findViewById(bannerViewId).setVisibility(View.VISIBLE);
                        callback.onBannerShown();
                    } else if (bannerView != null) {
                        bannerView.setVisibility(View.VISIBLE);
                        callback.onBannerShown();
                    }
                }
            });
            // Returns once the runnable is posted; onBannerShown arrives later from the UI thread.
            return;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Reached only when posting the runnable throws ClassCastException.
        callback.onBannerFailed();
    }

    /**
     * Checks on the UI thread whether an interstitial is ready. If one is, it shows it; if not, it
     * starts a new request and reports onInterstitialFailed for this attempt. A null
     * interstitialAd does nothing and reports nothing.
     */
    public void showInterstitial() {
        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            callback.onInterstitialFailed();
            Log.d("OneTouchAds", "Failed to request AdMob Rewarded Video. Context doesn't belong to an activity.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Show the interstitial if one is loaded, otherwise request a new one
                    if (interstitialAd != null) {
                        if (!interstitialAd.isLoaded()) {
                            Log.d("OneTouchAds", "No ad loaded. Stopping request.");
                            // The request goes through the worker thread, so its result arrives
                            // later as onInterstitialLoaded or onInterstitialFailed, after the
                            // failure reported on the next line.
                            requestInterstitial();
                            callback.onInterstitialFailed();
                            return;
                        }

                        Log.d("OneTouchAds", "Show AdMob Interstitial");
                        // onInterstitialShown comes from the listener's onAdOpened.
                        interstitialAd.show();
                    }
                } catch (NullPointerException e) {
                    callback.onInterstitialFailed();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Like showInterstitial, but no new request is started when nothing is loaded; the caller must
     * call requestRewardedVideo again. A null rewardedVideoAd does nothing and reports nothing.
     */
    public void showRewardedVideo() {
        // Context needs to belong to an activity
        final Activity activity;
        try {
            activity = (Activity) this.context;
        } catch (NullPointerException | ClassCastException e) {
            callback.onRewardedVideoFailed();
            Log.d("OneTouchAds", "Failed to request AdMob Rewarded Video. Context doesn't belong to an activity.");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Show the rewarded video if one is loaded
                    if (rewardedVideoAd != null) {
                        if (!rewardedVideoAd.isLoaded()) {
                            Log.d("OneTouchAds", "No ad loaded. Stopping request.");
                            callback.onRewardedVideoFailed();
                            return;
                        }

                        Log.d("OneTouchAds", "Show AdMob Reward Video");
                        // The listener reports the result later: onRewardedVideoOpened when the
                        // video opens, then rewarded or cancelled on close, depending on
                        // rewardEarned.
                        rewardedVideoAd.show();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    callback.onRewardedVideoFailed();
                }
            }
        });
    }
}
