// Stand-in for the Google Mobile Ads SDK: only what AdMobManager calls, so that it builds and runs
// without the real SDK. A real app builds against the real SDK instead.
package com.google.android.gms.ads;

/** Hears what happens to a banner or an interstitial; each method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
