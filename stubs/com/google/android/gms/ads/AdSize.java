// Stand-in for the Google Mobile Ads SDK: only what AdMobManager calls, so that it builds and runs
// without the real SDK. A real app builds against the real SDK instead.
package com.google.android.gms.ads;

/** The banner sizes that AdMobManager names, one instance each. */
public class AdSize {

    /**
     * These carry no dimensions, unlike the SDK's sizes.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
