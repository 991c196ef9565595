/*
 * A vertical menu with three buttons at the top (reload, settings, debug) and a collection list
 * below that takes the remaining height. Each button passes its type string to the host activity's
 * dismissAction. Only a browse-collection or search activity receives it; with any other host the
 * tap does nothing. The list stays empty until configureMenuView runs: it reads the project's root
 * collection and that collection's style from the database, then hands both to the collection view
 * in the result callback.
 */
package com.allalin.articlelibrary.ui.menu

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/**
 * The hamburger menu: buttons for reload, settings and (in debug mode) debug info, then the items
 * of the project's root collection.
 */
class TWXMenuView(
    private val activity: Activity,
    tag: String,
    private var project: TWXProject,
    private val twxWebViewListener: TWXWebViewListener
) : LinearLayout(activity) {

    /**
     * All three empty-state texts are R.string.empty and the callback does nothing, so the list's
     * empty view offers no action.
     */
    private val collectionView = TWXCollectionView(tag, activity, R.string.empty, R.string.empty, R.string.empty, TWXCallback {})
    private val debugButton: Button

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        addButton(R.string.reload_button, "reload")
        addButton(R.string.settings_button, "settings")
        // The debug button is kept so configureMenuView can show or hide it; until the first call
        // it keeps the default visibility.
        debugButton = addButton(R.string.debug_button, "debug")
        // A height of 0 with weight 1 makes the list fill whatever height the buttons leave.
        addView(collectionView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun addButton(title: Int, type: String): Button {
        val button = Button(activity)
        button.setText(title)
        button.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        button.setOnClickListener { dismiss(type) }
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return button
    }

    private fun dismiss(type: String) {
        when (val host = activity) {
            is TWXBrowseCollectionActivity -> host.dismissAction(type)
            is TWXSearchActivity -> host.dismissAction(type)
        }
    }

    /** Loads the root collection and its style and shows its items; taps go to [listener]. */
    fun configureMenuView(activity: Activity, project: TWXProject?, listener: TWXBaseCollectionAdapter.CollectionAdapterListener) {
        // A null project keeps the one from the constructor or from an earlier call.
        if (project != null) this.project = project
        // Captured in a local so the database query and the result callback use the same project,
        // even if a later call replaces this.project meanwhile.
        val shown = this.project
        debugButton.visibility = if (TWXDebugKit.isDebugMode()) VISIBLE else GONE
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<Pair<TWXCollection, TWXCollectionStyle?>> {
            override fun executeQuery(database: TWXDatabase): Pair<TWXCollection, TWXCollectionStyle?>? {
                // With no root collection the query returns null; onResult's safe cast then
                // returns early and leaves the list as it was.
                val root = database.collectionsDao().getRoot(shown.id) ?: return null
                // The style is null when none matches the root's collectionStyleId; the empty view
                // and the list then get a null style.
                return Pair(root, database.collectionStyleDao().getFromCollectionStyleId(shown.id, root.collectionStyleId))
            }

            override fun onResult(result: Any?) {
                val pair = result as? Pair<*, *> ?: return
                val style = pair.second as TWXCollectionStyle?
                collectionView.setUpEmptyView(shown, style)
                collectionView.configureWithCollection(shown, pair.first as TWXCollection, style, listener, twxWebViewListener)
            }
        })
    }

    fun onSizeResize(count: Int, listLoaded: Boolean) {
        collectionView.onSizeResize(count, listLoaded)
    }
}
