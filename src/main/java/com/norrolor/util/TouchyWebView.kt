package com.norrolor.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * `TouchyWebView` is like a normal
 * `WebView`
 * , except it lets the `ParentViewGroup`
 * know when it's being touched.
 */
class TouchyWebView : WebView {
    /**
     * Constructor for creating the view from code.
     *
     * @param context the Context the view is running in, through which it can
     * access the current theme, resources, etc.
     */
    constructor(context: Context?) : super(context!!) {}

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * @param context the Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(
            context!!,
            attrs
    )

    /**
     * Perform inflation from XML and apply a class-specific base style.
     *
     * @param context  The Context the view is running in, through which it can
     * access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     * will be applied (beyond what is included in the theme).
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
            context!!,
            attrs,
            defStyle
    )

    /**
     * Keeps the parent from intercepting touch events meant for this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // This runs on every touch event, so an enclosing scroll container cannot take over a drag
        // that started on the web page. ViewGroup clears the flag when a new gesture begins, which
        // is why it is requested again for each event rather than set once.
        requestDisallowInterceptTouchEvent(true)
        // Returning WebView's own result keeps its scrolling, zooming and link handling unchanged.
        return super.onTouchEvent(event)
    }

}
