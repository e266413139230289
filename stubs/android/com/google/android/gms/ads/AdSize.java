/*
 * Stand-in for Google Mobile Ads (AdMob, old API), which is not served here: an ad service is not
 * rebuilt. Only the members the app calls; an ad loads at once and shows nothing.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
