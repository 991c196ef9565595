/*
 * Binds the detail screen's layout: the FrameLayout root, handed out again as contentFrame, and
 * the items pager found by id. inflate builds the tree unattached, adds it to the parent only when
 * asked and a parent exists, then passes it to bind.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailViewPager

/** Binding of res/layout/activity_detail.xml. */
class ActivityDetailBinding private constructor(
    val root: FrameLayout,
    val contentFrame: FrameLayout,
    val itemsPager: TWXDetailViewPager
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityDetailBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityDetailBinding {
            val root = inflater.inflate(R.layout.activity_detail, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): ActivityDetailBinding {
            // A root that is not a FrameLayout fails here with a ClassCastException.
            val frame = view as FrameLayout
            return ActivityDetailBinding(frame, frame, view.findViewById(R.id.items_pager))
        }
    }
}
