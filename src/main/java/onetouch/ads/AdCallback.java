package onetouch.ads;

/**
 * Every outcome of the ad jobs reaches the app through this callback, which the app implements and
 * hands to {@link AdMobManager#initialize}.
 */
public interface AdCallback {

    /**
     * Sent once only; a later initialize call does not report it again.
     */
    void onInitialized();

    void onBannerLoaded();

    void onBannerFailed();

    void onBannerShown();

    void onBannerHidden();

    void onInterstitialLoaded();

    void onInterstitialFailed();

    void onInterstitialShown();

    void onInterstitialClosed();

    void onRewardedVideoLoaded();

    void onRewardedVideoFailed();

    void onRewardedVideoOpened();

    void onRewardedVideoRewarded();

    /**
     * Comes when the video closes with no reward granted before it.
     */
    void onRewardedVideoCancelled();
}
