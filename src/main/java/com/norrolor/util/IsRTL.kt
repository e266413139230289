/*
 * Sets an activity's window to right-to-left when the isRTL string resource reads "true" in any
 * case, on API 17 or newer.
 */
package com.norrolor.util

import android.app.Activity
import android.os.Build
import android.view.View

import com.norrolor.patwari.R

object IsRTL {
    fun ifSupported(mContext: Activity) {
        if (mContext.getString(R.string.isRTL).toBoolean()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mContext.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
        }
    }
}
