/*
 * Stand-in for Google Mobile Ads (AdMob, old API), which is not served here: an ad service is not
 * rebuilt. Only the members the app calls; an ad loads at once and shows nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
