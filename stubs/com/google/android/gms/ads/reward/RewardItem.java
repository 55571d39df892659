// Stand-in for the Google Mobile Ads SDK: only what AdMobManager calls, so that it builds and runs
// without the real SDK. A real app builds against the real SDK instead.
package com.google.android.gms.ads.reward;

/** The reward that a rewarded video grants when it has been watched. */
public interface RewardItem {
}
