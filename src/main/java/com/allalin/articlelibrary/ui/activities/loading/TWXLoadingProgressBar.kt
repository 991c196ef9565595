package com.allalin.articlelibrary.ui.activities.loading

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

/** Horizontal progress bar of the loading screens, tinted in the navigation bar colour. */
class TWXLoadingProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    fun setBarTintColor(color: Int) {
        progressTintList = ColorStateList.valueOf(color)
        indeterminateTintList = ColorStateList.valueOf(color)
    }
}
