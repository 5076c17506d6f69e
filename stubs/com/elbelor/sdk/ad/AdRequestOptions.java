// Stand-in for the ElbeLor SDK (no registry serves it): a banner request and who gets its answer.
package com.elbelor.sdk.ad;

import android.app.Activity;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.AdListener;

public class AdRequestOptions {
    public final AdDimension dimension;
    public final AdListener listener;

    private AdRequestOptions(Builder builder) {
        dimension = builder.dimension;
        listener = builder.listener;
    }

    public static class Builder {
        private final AdDimension dimension;
        private final AdListener listener;

        public Builder(Activity activity, String placement, AdDimension dimension, AdListener listener) {
            this.dimension = dimension;
            this.listener = listener;
        }

        public AdRequestOptions build() {
            return new AdRequestOptions(this);
        }
    }
}
