/*
 * Stand-in for Google Mobile Ads (AdMob, old API), which is not served here: an ad service is not
 * rebuilt. Only the members the app calls; an ad loads at once and shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner: an empty view. */
public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }

    /** No ad is drawn, so the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }
}
