// Stand-in for the Google Mobile Ads SDK: only what AdMobManager calls, so that it builds and runs
// without the real SDK. A real app builds against the real SDK instead.
package com.google.android.gms.ads.initialization;

/** What MobileAds.initialize reports when it has finished. */
public interface InitializationStatus {
}
