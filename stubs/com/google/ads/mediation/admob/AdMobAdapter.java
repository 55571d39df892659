// Stand-in for the Google Mobile Ads SDK: only what AdMobManager calls, so that it builds and runs
// without the real SDK. A real app builds against the real SDK instead.
package com.google.ads.mediation.admob;

/** The key under which a request carries its network extras. */
public class AdMobAdapter {
}
