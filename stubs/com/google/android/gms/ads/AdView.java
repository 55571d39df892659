// Stand-in for the Google Mobile Ads SDK: only what AdMobManager calls, so that it builds and runs
// without the real SDK. A real app builds against the real SDK instead.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner: a real view that sits in the app's layout. A load reports on the main looper: loaded
 * when the view has a unit id, failed (invalid request) when it has none.
 */
public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty unit id loads here; the SDK fetches an ad and can fail for other
                // reasons.
                if (adUnitId == null || adUnitId.isEmpty()) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** Stops the view: a load still on its way is dropped. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
