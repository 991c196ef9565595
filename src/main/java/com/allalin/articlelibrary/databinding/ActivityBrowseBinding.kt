/*
 * Binds the browse screen's inflated layout to typed fields: inflate builds the view tree and bind
 * finds the swipe-refresh layout, the content frame and the hamburger container by id. The root
 * must be a DrawerLayout, and that one object is handed out as both root and menuDrawerLayout.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.R
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** Binding of res/layout/activity_browse.xml. */
class ActivityBrowseBinding private constructor(
    val root: DrawerLayout,
    val menuDrawerLayout: DrawerLayout,
    val swipeRefreshLayout: SwipeRefreshLayout,
    val contentFrame: FrameLayout,
    val hamburgerContainer: RelativeLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityBrowseBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityBrowseBinding {
            // Inflating unattached makes inflate return the layout's own root rather than the
            // parent, so bind always gets the DrawerLayout; it is added to the parent only when
            // asked and a parent exists.
            val root = inflater.inflate(R.layout.activity_browse, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): ActivityBrowseBinding {
            // A root that is not a DrawerLayout fails here with a ClassCastException.
            val drawer = view as DrawerLayout
            return ActivityBrowseBinding(
                drawer, drawer,
                view.findViewById(R.id.swipe_refresh_layout),
                view.findViewById(R.id.content_frame),
                view.findViewById(R.id.hamburger_container)
            )
        }
    }
}
