/*
 * Gives an activity a gradient window background behind a transparent status bar and a black
 * navigation bar on Lollipop and newer. Earlier versions are left unchanged.
 */
package com.norrolor.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Window
import android.view.WindowManager

import com.norrolor.patwari.R

object StatusBarUtil {
    fun setStatusBarGradiant(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = activity.window
            val background: Drawable = activity.resources.getDrawable(R.drawable.statusbar_gradient)
            // This flag is needed for the status and navigation bar colors set below to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = activity.resources.getColor(R.color.transparent)
            window.navigationBarColor = activity.resources.getColor(R.color.black)
            window.setBackgroundDrawable(background)
        }
    }
}
