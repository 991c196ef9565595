/*
 * Turns dp into pixels by multiplying by the screen density; with a null context the density is
 * taken as 1 and the value is unchanged.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.view.ViewGroup

/** Density-independent sizes to pixels. */
object TWXPixelKit {
    @JvmStatic
    fun scaledPixel(value: Float, context: Context?): Float = value * (context?.resources?.displayMetrics?.density ?: 1f)

    @JvmStatic
    fun setScaledMargins(params: ViewGroup.MarginLayoutParams, left: Float, top: Float, right: Float, bottom: Float, context: Context) {
        // Each margin is scaled and then truncated toward zero: 7 dp at density 2.625 is 18.375,
        // so it becomes 18 px.
        params.setMargins(
            scaledPixel(left, context).toInt(), scaledPixel(top, context).toInt(),
            scaledPixel(right, context).toInt(), scaledPixel(bottom, context).toInt()
        )
    }
}
