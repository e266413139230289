/*
 * Callback that gets a clicked item's position and its view, which may be null.
 */
package com.norrolor.util

import android.view.View

interface RvOnClickListener {
    fun onItemClick(position: Int, v: View?)
}
