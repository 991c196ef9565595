/*
 * Gives typed access to the loading-collection layout: a LinearLayout root holding a title text, a
 * progress bar and a cancel button, each found by id in bind. inflate builds the layout
 * unattached, adds it to the parent only when asked and a parent exists, and binds it.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.loading.TWXLoadingProgressBar
import com.allalin.articlelibrary.ui.activities.loading.TWXOutlineButton

/** Binding of res/layout/layout_loading_collection.xml. */
class LayoutLoadingCollectionBinding private constructor(
    val root: LinearLayout,
    val txtTitle: TextView,
    val progressBar: TWXLoadingProgressBar,
    val cancelButton: TWXOutlineButton
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): LayoutLoadingCollectionBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutLoadingCollectionBinding {
            val root = inflater.inflate(R.layout.layout_loading_collection, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): LayoutLoadingCollectionBinding = LayoutLoadingCollectionBinding(
            view as LinearLayout, view.findViewById(R.id.txtTitle), view.findViewById(R.id.progressBar), view.findViewById(R.id.cancelButton)
        )
    }
}
