/*
 * Stand-in for Google Mobile Ads (AdMob, old API), which is not served here: an ad service is not
 * rebuilt. Only the members the app calls; an ad loads at once and shows nothing.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
