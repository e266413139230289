/*
 * Adds an AdMob banner to the given LinearLayout when Constant.isBanner is true, using
 * Constant.adMobBannerId, and otherwise hides that layout. Both values are read at call time, so
 * they must be set first.
 */
package com.norrolor.util

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ixidev.gdpr.GDPRChecker

object BannerAds {
    fun ShowBannerAds(context: Context?, mAdViewLayout: LinearLayout?) {
        if (Constant.isBanner) {

            val bannerView = AdView(context)
            bannerView.adSize = AdSize.BANNER
            bannerView.adUnitId = Constant.adMobBannerId

            val builder = AdRequest.Builder()
            // When GDPRChecker reports non-personalized consent, the AdMob adapter gets an extras
            // bundle with npa set to 1.
            if (GDPRChecker.getRequest() == GDPRChecker.Request.NON_PERSONALIZED) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            bannerView.loadAd(builder.build())
            // The layout must be non-null in both branches, or !! throws.
            mAdViewLayout!!.addView(bannerView)
            mAdViewLayout.gravity = Gravity.CENTER
        } else {
            mAdViewLayout!!.visibility = View.GONE
        }
    }
}
