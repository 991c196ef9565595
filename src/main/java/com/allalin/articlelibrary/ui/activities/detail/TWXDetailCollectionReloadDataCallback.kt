/*
 * Loads the id and content type of each detail entry in the activity's collection on a database
 * task. It then hands the rows to the item pager or, when there are none, shows a full-size empty
 * view with a reload button.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.util.ArrayMap
import android.widget.FrameLayout

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView

import java.util.ArrayList

/**
 * Class to load the detail data
 */
internal class TWXDetailCollectionReloadDataCallback(internal val activity: TWXDetailCollectionActivity) : RoomCallback<List<Map<String, String>>> {

	override fun executeQuery(database: TWXDatabase): List<Map<String, String>> {
		val items = ArrayList<Map<String, String>>()
		try {
			// use closes the cursor once the rows are read, including when reading throws.
			database.detailDao()!!.getIdAndContentType(activity.collection?.id).use { cursor ->
				if (cursor!!.getCount() > 0) {
					// The count check guarantees a first row, so the do-while reads it before
					// advancing.
					cursor.moveToFirst()
					do {
						val item = ArrayMap<String, String>()
						// Each row becomes a map with keys "id" and "contentType", the form the
						// pager's reloadData takes.
						item["id"] = cursor.getString(cursor.getColumnIndex("id"))
						item["contentType"] = cursor.getString(cursor.getColumnIndex("content_type"))
						items.add(item)
					} while (cursor.moveToNext())
				}
			}
		} catch (e: Exception) {
			// A failure mid-read returns the rows collected so far, possibly none, which onResult
			// then treats as the empty case.
			return items
		}
		return items
	}

	override fun onResult(result: Any?) {
		// A null, non-list or empty result falls through to the empty view.
		if (result is List<*> && !result.isEmpty()) {
			val emptyView = activity.emptyView
			if (emptyView != null) {
				activity.activityDetailBinding.contentFrame.removeView(emptyView)
				activity.emptyView = null
			}

			if (activity.project != null && activity.collection != null && activity.style != null) {
				activity.itemsPager!!.reloadData(
						activity.getSupportFragmentManager(),
						activity.project!!,
						activity.collection!!,
						activity.style!!,
						result as List<Map<String, String>>,
						activity.startContentItemId,
						activity.startupPageNumber
				)
			}

			//goto item page if startitem is set
			if (activity.contentItem != null) {
				activity.itemsPager!!.goToItem(activity.contentItem!!.id, activity.startupPageNumber, false)
			}
		} else {
			//empty view is not already shown
			if (activity.emptyView == null) {
				// The null check keeps repeated empty results from stacking more views; the reload
				// button is given this callback.
				activity.emptyView = TWXErrorWithButtonView(
						activity.context,
						activity.translate(R.string.error_view_nothing_here),
						"",
						activity.translate(R.string.reload_button),
						TWXDetailCollectionReloadButtonCallback(this)
				)

				//show nav panel
				activity.onDetailPageShowNavigationTools()

				//style empty view
				activity.emptyView!!.configureWithCollection(activity.project, activity.style)
				activity.activityDetailBinding.contentFrame.addView(activity.emptyView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
			}
		}
	}
}
