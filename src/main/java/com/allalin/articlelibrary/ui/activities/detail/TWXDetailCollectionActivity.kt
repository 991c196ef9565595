/*
 * Shows a detail collection in TWXDetailViewPager, starting at the item and page given by the
 * intent. The base loads the project, collection and style. onStyleLoaded then sets the background
 * and calls reloadData. reloadData passes the paywall gate of the base first, then fills the pager
 * through TWXDetailCollectionReloadDataCallback. When no start item is given, it first looks up
 * the collection's first item. The paywall's result in onActivityResult re-reads the collection
 * and then either reloads or finishes. A full-screen view from web content is placed over the
 * content and hides the action bar. Back first closes that view, then lets the current page handle
 * it.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.databinding.ActivityDetailBinding
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView

/**
 * A collection opened as "detail": its items one per page in a pager, starting at the item and
 * page of the intent; an empty collection shows a view with a reload button.
 */
class TWXDetailCollectionActivity : TWXBaseCollectionActivity() {

    lateinit var activityDetailBinding: ActivityDetailBinding
    var emptyView: TWXErrorWithButtonView? = null
    /**
     * Set in onCreate and replaced by the first item's id when the collection is opened without an
     * item.
     */
    var startContentItemId: String? = null
    var startupPageNumber = 0
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    val itemsPager: TWXDetailViewPager?
        get() = if (::activityDetailBinding.isInitialized) activityDetailBinding.itemsPager else null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityDetailBinding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(activityDetailBinding.root)
        startContentItemId = contentItem?.id
        // Defaults to page 0 when the intent has no page number.
        startupPageNumber = intent.getIntExtra("page_number", 0)
    }

    override fun onStyleLoaded() {
        style?.let { activityDetailBinding.contentFrame.setBackgroundColor(TWXColorKit.parseColor(it.backgroundColor)) }
        reloadData()
    }

    /** After the paywall gate of the base, reads the items; without a start item the first one of the pager is. */
    override fun reloadData() {
        val paywallShownBefore = paywallActivityCalled
        super.reloadData()
        // If this call to the base started the paywall, the items are not read; onActivityResult
        // reloads after the paywall returns. A paywall that was already shown before does not stop
        // the load.
        if (!paywallShownBefore && paywallActivityCalled) return
        // With a start item, or without a collection, the items are read at once.
        if (contentItem != null || collection == null) {
            TWXDatabaseHelper.executeTask(this, TWXDetailCollectionReloadDataCallback(this))
            return
        }
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<TWXContentItem> {
            override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                // Takes the id from the first row of the collection's detail rows; an empty cursor
                // gives a null id.
                val firstId = database.detailDao()?.getIdAndContentType(collection!!.id)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndex("id")) else null
                }
                return database.itemDao()?.getById(firstId)
            }

            override fun onResult(result: Any?) {
                // When no first item is found, both the item and the start id stay null.
                contentItem = result as TWXContentItem?
                startContentItemId = contentItem?.id
                TWXDatabaseHelper.executeTask(this@TWXDetailCollectionActivity, TWXDetailCollectionReloadDataCallback(this@TWXDetailCollectionActivity))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 7: the paywall; without a purchase (as stored now: a subscription unlocks the stored collection) the
        // collection stays closed and the on-demand download it was opened for is dropped
        if (requestCode == 7) TWXDatabaseHelper.executeTask(this, object : RoomCallback<TWXCollection> {
            // Re-reads the collection from the database, so the purchase state is current; without
            // a collection the result is null and the old value is kept.
            override fun executeQuery(database: TWXDatabase) = collection?.let { database.collectionsDao()!!.getById(it.id) }

            override fun onResult(result: Any?) {
                if (result is TWXCollection) collection = result
                // Reloads only on RESULT_OK when isPurchased is not false; a null collection also
                // passes. Any other outcome clears isOnDemand and closes the screen.
                if (resultCode == Activity.RESULT_OK && collection?.isPurchased(this@TWXDetailCollectionActivity) != false) reloadData()
                else { isOnDemand = false; finish() }
            }
        })
    }

    override fun onBackPressed() {
        if (customView != null) {
            // Back only asks the web client to hide the full-screen view; the view is removed in
            // onHideCustomView.
            customViewCallback?.onCustomViewHidden()
            return
        }
        // The current page may consume back first; otherwise the default back runs.
        if (itemsPager?.currentPage?.onBackPressed() == true) return
        super.onBackPressed()
    }

    fun onDetailPageShowNavigationTools() {
        supportActionBar?.show()
    }

    fun onDetailPageHideNavigationTools() {
        supportActionBar?.hide()
    }

    fun onDetailPageToggleNavigationTools() {
        if (supportActionBar?.isShowing == true) onDetailPageHideNavigationTools() else onDetailPageShowNavigationTools()
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView) {
        // A full-screen view already shown is removed before the new one is added.
        customView?.let { activityDetailBinding.contentFrame.removeView(it) }
        customView = view
        customViewCallback = callback
        // The black background fills the area around content that does not cover the whole frame.
        view.setBackgroundColor(Color.BLACK)
        activityDetailBinding.contentFrame.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The action bar is hidden while full-screen content is shown; onHideCustomView shows it
        // again.
        onDetailPageHideNavigationTools()
    }

    override fun onHideCustomView(webView: WebView) {
        customView?.let { activityDetailBinding.contentFrame.removeView(it) }
        customView = null
        customViewCallback = null
        onDetailPageShowNavigationTools()
    }

    override fun onContentItemClicked(item: TWXContentItem?) {
        // Requires the project to be loaded.
        TWXNavigator.navigateToContentItem(item, collection, project!!, 0, this)
    }

    override fun onContentItemLongClicked(item: TWXContentItem) {
    }

    override fun onContentItemDownloadIconClicked(item: TWXContentItem) {
    }

    override fun reloadRecyclerView() {
    }

    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
    }

    override fun onDetailPageHideTOC() {
    }

    override fun onDetailPageToggleTOC() {
    }
}
