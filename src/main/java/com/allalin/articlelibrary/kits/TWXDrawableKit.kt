/*
 * Colours drawables, either as a tint or as an SRC_IN colour filter. Both call mutate first, so
 * the colour does not spread to other drawables that share the same resource state.
 */
package com.allalin.articlelibrary.kits

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/** Tints drawables. */
object TWXDrawableKit {
    @JvmStatic
    fun setTintColor(drawable: Drawable?, color: Int) {
        if (drawable == null) return
        // A null drawable is ignored.
        DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color)
    }

    @JvmStatic
    fun setTintColorSrcIn(drawable: Drawable, color: Int) {
        drawable.mutate().colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
