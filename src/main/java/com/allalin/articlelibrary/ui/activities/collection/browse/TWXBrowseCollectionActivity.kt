/*
 * Shows a collection's items in a TWXCollectionView inside a drawer layout whose end drawer holds
 * the hamburger menu. onCreate only builds the views. onStyleLoaded, once the style is there, does
 * the first load: a full reload when online, otherwise reloadData from stored data. reloadData
 * also runs on resume and through reloadRecyclerView. It rebuilds the menu, sets pull-to-refresh,
 * applies the paywall gate and configures the cells. Size reports are routed by tag to the menu or
 * the collection view. A full-screen view from web content is laid over the whole root until it is
 * hidden.
 */
package com.allalin.articlelibrary.ui.activities.collection.browse

import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.menu.TWXMenuView

/** The browse screen: the items of a collection as styled cells, with pull-to-refresh and the hamburger menu. */
class TWXBrowseCollectionActivity : TWXBaseCollectionActivity() {

    private lateinit var activityBrowseBinding: ActivityBrowseBinding
    private lateinit var collectionView: TWXCollectionView
    /**
     * Stays null until the first reloadData of a project that uses the hamburger menu; after that
     * the same view is reused and only reconfigured.
     */
    private var twxMenuView: TWXMenuView? = null
    /**
     * Holds the full-screen view and its callback between onShowCustomView and onHideCustomView;
     * at most one is held at a time.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)
        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener {
            // Offline, the gesture re-reads the stored data instead; reloadData also stops the
            // refresh spinner.
            if (TWXDeviceKit.isInternetAvailable(this)) fullReload(false) else reloadData()
        }
        // The tag "browse" matters only in that onNewSize sends every tag other than "menu" here;
        // the callback is the empty view's reload button.
        collectionView = TWXCollectionView(
            "browse", this, R.string.error_view_nothing_here, R.string.empty, R.string.reload_button,
            TWXCallback { fullReload(false) }
        )
        activityBrowseBinding.contentFrame.addView(
            collectionView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        activityBrowseBinding.menuDrawerLayout.addDrawerListener(this)
    }

    override fun onStyleLoaded() {
        // A style without a background colour keeps the frame's current background.
        if (style?.backgroundColor != null) {
            activityBrowseBinding.contentFrame.setBackgroundColor(TWXColorKit.parseColor(style!!.backgroundColor))
        }
        // The empty view is set up before the first load below can report an empty list.
        collectionView.setUpEmptyView(project, style)
        if (TWXDeviceKit.isInternetAvailable(this)) fullReload(true) else reloadData()
    }

    override fun onResume() {
        super.onResume()
        // Back from the paywall or another screen: the gate and the cells are checked again.
        if (style != null) reloadData()
    }

    override fun reloadData() {
        super.reloadData()
        if (project != null && project!!.useHamburgerMenu) {
            if (twxMenuView == null) {
                twxMenuView = TWXMenuView(this, "menu", project!!, twxWebviewListener)
                (activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams).width = menuWidth()
                activityBrowseBinding.hamburgerContainer.addView(twxMenuView, ViewGroup.LayoutParams(menuWidth(), ViewGroup.LayoutParams.MATCH_PARENT))
            }
            // Runs on every reload, not only when the menu is first made.
            twxMenuView!!.configureMenuView(this, project, this)
        }
        if (style?.scrollDirection != null) {
            // Pull-to-refresh is off for horizontal scrolling; the match ignores case, and a style
            // without a direction leaves the switch as it was.
            activityBrowseBinding.swipeRefreshLayout.isEnabled = !style!!.scrollDirection.equals("horizontal", ignoreCase = true)
        }
        // Stops any running refresh spinner, even when the steps below return early.
        activityBrowseBinding.swipeRefreshLayout.isRefreshing = false

        val collection = collection ?: return
        // The items stay hidden while the paywall (purchase or entitlements) applies.
        if (!collection.isPurchased(this) ||
            (collection.requiresEntitlements && !project!!.hasEntitlementToken() && project!!.supportsEntitlements())) {
            // Reports a loaded list of zero items, so the collection view shows its empty state
            // instead of the items.
            collectionView.onSizeResize(0, true)
            return
        }
        if (style != null) {
            collectionView.configureWithCollection(project!!, collection, style, this, twxWebviewListener)
        }
    }

    /**
     * Converts the menu width in dp to pixels, truncated; for example 280 at density 2.0 gives
     * 560.
     */
    private fun menuWidth(): Int = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()

    override fun reloadContentItem(contentItem: TWXContentItem?) {
        if (contentItem == null) return
        // The update is posted to the UI thread, so callers on other threads can use this method.
        runOnUiThread { collectionView.reloadContentItem(contentItem) }
    }

    override fun toggleDebugOption() {
        super.toggleDebugOption()
        collectionView.refresh()
    }

    override fun onContentItemClicked(item: TWXContentItem?) {
        if (item == null || project == null) return
        // An open drawer is closed before the next screen opens.
        if (isDrawerOpen) activityBrowseBinding.menuDrawerLayout.closeDrawers()
        TWXNavigator.navigateToContentItem(item, collection, project!!, 0, this)
    }

    /** Offline switch of a linked collection; when it asks for a download, the collection is opened and downloads there. */
    private fun offlineResult(item: TWXContentItem) = object : TWXCallbackWithResult<Boolean> {
        override fun callback(result: Boolean?) {
            // Anything other than true only redraws the cell, so it shows the item's new offline
            // state.
            if (result == true) onContentItemClicked(item) else collectionView.reloadContentItem(item)
        }
    }

    override fun onContentItemLongClicked(item: TWXContentItem) {
        toggleLongPressOfflineCollectionOption(item, offlineResult(item))
    }

    override fun onContentItemDownloadIconClicked(item: TWXContentItem) {
        toggleDownloadIconClickedOfflineCollectionOption(item, offlineResult(item))
    }

    override fun reloadRecyclerView() {
        // The posted reload runs after the view's current message queue work, not inside the
        // caller.
        collectionView.post { reloadData() }
    }

    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        // Only the menu view was created with the tag "menu".
        if (tag == "menu") twxMenuView?.onSizeResize(count, listLoaded)
        else collectionView.onSizeResize(count, listLoaded)
    }

    override fun onDetailPageHideTOC() {
    }

    override fun onDetailPageToggleTOC() {
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (project != null && project!!.useHamburgerMenu) {
            // With the hamburger menu, the menu button takes the place of the reload button; a
            // loading button is shown while background loading runs.
            if (isLoadingBackground()) installLoadingButton(menu) else installMenuButton(menu, project)
        } else {
            // Without the hamburger menu, the drawer is locked closed so it cannot be swiped open.
            activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (isLoadingBackground()) installLoadingButton(menu)
            else if (!TWXPreferences.isTwixlPreviewPublication(this)) installReloadButton(menu, project)
        }
        // Search is offered only when the database helper says the project can be searched;
        // downloads are offered only on the root collection.
        if (project != null && TWXDatabaseHelper.canSearch(this, project!!)) menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.action_search)
        if (collection?.isRoot == true) menu.add(Menu.NONE, MENU_DOWNLOADS, Menu.NONE, R.string.action_downloads)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            MENU_HAMBURGER -> toggleMenu()
            MENU_SEARCH -> TWXNavigator.navigateToSearch(null, project, this)
            MENU_DOWNLOADS -> TWXNavigator.navigateToDownloads(null, project, this)
            else -> return super.onOptionsItemSelected(menuItem)
        }
        return true
    }

    /**
     * Closes the drawer first, then runs the action named by type; a null or unknown type only
     * closes the drawer.
     */
    fun dismissAction(type: String?) {
        activityBrowseBinding.menuDrawerLayout.closeDrawers()
        when (type) {
            "reload" -> forceFullReloadWithHUD()
            "debug" -> toggleDebugOption()
            "offline" -> toggleOfflineOption(null)
            "contentItem" -> onContentItemClicked(contentItem)
            "settings" -> TWXNavigator.navigateToSettingsForProject(project, collection, null, this)
        }
    }

    private fun toggleMenu() {
        val drawer = activityBrowseBinding.menuDrawerLayout
        val container = activityBrowseBinding.hamburgerContainer
        // The drawer closes only when it is visible and holds the menu view. Otherwise the
        // container is emptied and the menu view is put back in.
        if (drawer.isDrawerVisible(container) && container.getChildAt(0) === twxMenuView) {
            drawer.closeDrawers()
        } else if (twxMenuView != null) {
            onPreDrawerOpen()
            container.removeAllViews()
            container.addView(twxMenuView, ViewGroup.LayoutParams(menuWidth(), ViewGroup.LayoutParams.MATCH_PARENT))
            // Opening is posted so it happens after the re-added menu view is laid out.
            container.post { drawer.openDrawer(Gravity.END) }
        }
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView) {
        // Any full-screen view still shown is hidden first, and its callback is told.
        onHideCustomView(webView)
        customView = view
        customViewCallback = callback
        // Added to the root drawer layout at full size, so it covers the content and the drawer.
        activityBrowseBinding.root.addView(
            view, DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT)
        )
    }

    override fun onHideCustomView(webView: WebView) {
        customView?.let { activityBrowseBinding.root.removeView(it) }
        customView = null
        // The callback is told only after the view is removed, and then it is dropped.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
    }

    private companion object {
        /**
         * Item ids for the search and downloads entries added in onCreateOptionsMenu.
         */
        const val MENU_SEARCH = 7
        const val MENU_DOWNLOADS = 8
    }
}
