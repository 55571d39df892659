// Stand-in for the Google Mobile Ads SDK: only what AdMobManager calls, so that it builds and runs
// without the real SDK. A real app builds against the real SDK instead.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** What an ad load asks for: the network extras (such as npa) and the child-directed tag. */
public class AdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Map<Class<?>, Bundle> networkExtras;
    private final boolean childDirected;

    private AdRequest(Builder builder) {
        networkExtras = new HashMap<>(builder.networkExtras);
        childDirected = builder.childDirected;
    }

    public static class Builder {

        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
        private boolean childDirected;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tag) {
            childDirected = tag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
