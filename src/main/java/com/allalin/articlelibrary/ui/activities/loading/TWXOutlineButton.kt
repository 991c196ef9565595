/*
 * Replaces the button's background with a GradientDrawable that has 4dp corners and a transparent
 * fill. Later background colours and stroke colours are routed into that one drawable.
 */
package com.allalin.articlelibrary.ui.activities.loading

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button drawn as a rounded outline: [strokeColor] is the outline, the background colour fills it. */
class TWXOutlineButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {
    /**
     * setBackgroundColor checks this for null and falls back to the default View behaviour while
     * it is still unset.
     */
    private var shape: GradientDrawable? = null
    /**
     * 1.5dp converted to pixels and truncated: a density of 2.0 gives 3px, and a density of 1.0
     * gives 1px.
     */
    private val strokeWidth = (resources.displayMetrics.density * 1.5f).toInt()

    var strokeColor: ColorStateList? = null
        set(value) {
            field = value
            // Only the colour changes here; the width stays the fixed value above.
            shape?.setStroke(strokeWidth, value)
        }

    init {
        shape = GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 4
            setColor(Color.TRANSPARENT)
        }
        background = shape
    }

    override fun setBackgroundColor(color: Int) {
        val drawable = shape
        // Once the shape exists, the colour fills it instead of replacing the background, so the
        // corners and outline remain.
        if (drawable == null) super.setBackgroundColor(color) else drawable.setColor(color)
    }
}
