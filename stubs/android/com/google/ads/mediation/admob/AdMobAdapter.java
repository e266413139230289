/*
 * Stand-in for Google Mobile Ads (AdMob, old API), which is not served here: an ad service is not
 * rebuilt. Only the members the app calls; an ad loads at once and shows nothing.
 */
package com.google.ads.mediation.admob;

/** Named only as the key of the network extras bundle. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
