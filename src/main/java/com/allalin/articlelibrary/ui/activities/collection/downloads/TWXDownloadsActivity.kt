/*
 * Lists the project's offline collections in a plain ListView. The list sits in the browse
 * layout's content frame, with the drawer locked closed. Each resume, pull-to-refresh and
 * reloadRecyclerView runs reloadData. reloadData runs a database task that walks the project's
 * collections on the database side and keeps the offline ones that match the query. onResult then
 * refills both `downloaded` and the adapter in the same order. The click handlers rely on that
 * order to map a row position back to its collection. The item callbacks of the base are left
 * empty here.
 */
package com.allalin.articlelibrary.ui.activities.collection.downloads

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.CollectionOfflineSizeQuery
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity

/**
 * Lists the project's collections that are downloaded for offline reading (optionally filtered by
 * the "downloadQuery" text). A tap opens a collection, a long press offers to remove its offline copy.
 */
class TWXDownloadsActivity : TWXBaseCollectionActivity() {

    private lateinit var activityBrowseBinding: ActivityBrowseBinding
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Kept in the same order as the adapter rows, so a list position indexes it directly.
     */
    private val downloaded = ArrayList<TWXCollection>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the intent; without it, reloadData stops early and the list stays empty.
        project = intent.getParcelableExtra("project")
        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)
        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener { reloadData() }
        activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        setOptionActionBar(true, getString(R.string.action_downloads))

        // Starts empty; only onResult fills it.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        val listView = ListView(this)
        listView.adapter = adapter
        val emptyView = TextView(this)
        emptyView.gravity = Gravity.CENTER
        emptyView.setText(R.string.downloads_nothing_found)
        // The ListView shows this text while the adapter is empty; it is also added to the frame
        // below, at full size.
        listView.emptyView = emptyView
        listView.setOnItemClickListener { _, _, position, _ ->
            TWXNavigator.navigateToViewControllerForCollection(downloaded[position], null, project!!, this, true, 0)
        }
        listView.setOnItemLongClickListener { _, _, position, _ ->
            TWXDatabaseHelper.executeTask(this, CollectionOfflineSizeQuery(this, project!!, downloaded[position], null, null))
            true
        }
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        activityBrowseBinding.contentFrame.addView(listView, params)
        // A copy of the params is used, so each child has its own instance.
        activityBrowseBinding.contentFrame.addView(emptyView, FrameLayout.LayoutParams(params))
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume drops collections whose offline copy was removed while the
        // screen was away.
        reloadData()
    }

    override fun reloadData() {
        super.reloadData()
        val project = project ?: return
        // A null or empty query keeps every offline collection.
        val query = intent.getStringExtra("downloadQuery")
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<List<TWXCollection>> {
            override fun executeQuery(database: TWXDatabase): List<TWXCollection>? {
                val collections = ArrayList<TWXCollection>()
                database.collectionsDao().getCursorAllByProjectId(project.id)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // Only rows whose is_offline is exactly 1 count; every other value is
                        // skipped.
                        if (cursor.getInt(cursor.getColumnIndex("is_offline")) != 1) continue
                        // The full collection is read by id for each offline row; an id with no
                        // record is skipped.
                        val collection = database.collectionsDao().getById(cursor.getString(cursor.getColumnIndex("id")))
                        // The title match ignores case, for example "win" matches "Winter Issue".
                        // A collection without a title never matches a non-empty query.
                        if (collection != null && (query.isNullOrEmpty() || collection.title?.contains(query, true) == true)) {
                            collections.add(collection)
                        }
                    }
                }
                return collections
            }

            override fun onResult(result: Any?) {
                // The old list is replaced, not merged; a result that is not a list leaves it
                // empty.
                downloaded.clear()
                @Suppress("UNCHECKED_CAST")
                (result as? List<TWXCollection>)?.let { downloaded.addAll(it) }
                adapter.clear()
                // A collection without a title is shown by its id.
                adapter.addAll(downloaded.map { it.title ?: it.id })
                activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The up arrow closes the screen.
        if (menuItem.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onStyleLoaded() {}

    override fun onContentItemClicked(item: TWXContentItem?) {}

    override fun onContentItemDownloadIconClicked(item: TWXContentItem) {}

    override fun onContentItemLongClicked(item: TWXContentItem) {}

    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {}

    override fun reloadRecyclerView() {
        reloadData()
    }

    override fun onDetailPageHideTOC() {}

    override fun onDetailPageToggleTOC() {}

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView) {}

    override fun onHideCustomView(webView: WebView) {}
}
