/*
 * Runs a search screen: a search field is stacked above a collection view inside the browse
 * layout, with an optional hamburger drawer menu at the end edge. On create, a background database
 * task loads the search collection style and the cell style. Its result applies the colours and
 * runs the first query, taken from the intent. Each text change passes through search(), which
 * checks the query length and whether searching is possible offline. Then shouldExecuteQuery()
 * debounces on the main-thread handler until the query stops changing. The fields searchQuery,
 * previousSearch, isLoopCall and canSearch are shared between those steps and onNewSize().
 */
package com.allalin.articlelibrary.ui.activities.collection.search

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.drawerlayout.widget.DrawerLayout

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.base.TWXSearchView
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView

class TWXSearchActivity : TWXBaseCollectionActivity(), TWXBaseCollectionAdapter.CollectionAdapterListener, TWXWebView.CustomViewListener {

    private lateinit var searchView: TWXSearchView
    private lateinit var activityBrowseBinding: ActivityBrowseBinding
    internal lateinit var collectionView: TWXCollectionView
    private var cellStyle: TWXIStyle? = null
    /**
     * Latest query whose trimmed length is at least two; shouldExecuteQuery() reads it on every
     * debounce tick.
     */
    internal var searchQuery: String? = null
    /**
     * Query seen on the previous debounce tick; it is reset to null after a search runs, so each
     * new search waits at least one full tick.
     */
    private var previousSearch: String? = null
    /**
     * True while a debounce loop is pending, so search() only updates searchQuery instead of
     * starting a second loop.
     */
    internal var isLoopCall = false
    /**
     * False while the query is too short, which makes onNewSize() report zero items for the search
     * list.
     */
    internal var canSearch = true
    /**
     * Bound to the main looper, so every delayed callback posted here touches views on the UI
     * thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private var twxMenuView: TWXMenuView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The project must be set before the search, menu and style code below dereference it with
        // project!!.
        project = intent.getParcelableExtra("project")
        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)
        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener { reloadData() }

        setOptionActionBar(true, getString(R.string.action_search))
        val layout = RelativeLayout(this)
        searchView = TWXSearchView(this)
        searchView.setOnTextChangedListener { _, s -> search(s.toString()) }
        searchView.setBackgroundColor(Color.GRAY)
        searchView.setForegroundColor(Color.WHITE)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        searchView.id = R.id.my_search_view
        layout.addView(searchView, params)
        // The tag "search" is what onNewSize() matches on; the reload callback runs an empty
        // search, which only clears the results.
        collectionView = TWXCollectionView("search", this, R.string.empty, R.string.empty, R.string.reload_button, TWXCallback { search("") })
        val collectionParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        // The BELOW rule depends on the id assigned to the search view above.
        collectionParams.addRule(RelativeLayout.BELOW, R.id.my_search_view)
        layout.addView(collectionView, collectionParams)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        activityBrowseBinding.contentFrame.addView(layout, layoutParams)
        activityBrowseBinding.menuDrawerLayout.addDrawerListener(this)
        // At this point style is still null, so reloadData() leaves the swipe-refresh enabled
        // state unchanged.
        reloadData()

        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                style = database.collectionStyleDao().getFromCollectionStyleId(project?.id, project?.searchCollectionStyleId)
                cellStyle = database.itemStyleDao().getById(project?.id, project?.searchCellStyleId)
                return null
            }

            override fun onResult(result: Any?) {
                // Without both styles the screen cannot be drawn, so the activity is finished with
                // an error instead.
                if (style == null || cellStyle == null) {
                    TWXActivityKit.finishWithError("No search style defined!", this@TWXSearchActivity)
                    return
                }

                val backColorInt = TWXColorKit.parseColor(style!!.backgroundColor)
                activityBrowseBinding.contentFrame.setBackgroundColor(backColorInt)
                collectionView.setUpEmptyView(project, style)
                collectionView.configureWithError(R.string.empty, R.string.empty, R.string.empty)

                // Both branches use a black foreground; only the field background differs, light
                // grey on light backgrounds and white on dark ones.
                if (TWXColorKit.colorIsLight(backColorInt)) {
                    searchView.setForegroundColor(Color.BLACK)
                    searchView.setBackgroundColor(Color.LTGRAY)
                } else {
                    searchView.setForegroundColor(Color.BLACK)
                    searchView.setBackgroundColor(Color.WHITE)
                }

                // A missing extra counts as an empty query: the keyboard is shown and no text is
                // prefilled, and search("") then just clears the list.
                var query = intent.getStringExtra("searchQuery")
                if (query == null) query = ""
                if (query == "") TWXActivityKit.showKeyboard(this@TWXSearchActivity)
                else searchView.setEditText(query)
                search(query)
            }
        })
    }

    private fun search(searchQuery: String) {
        // Text-change callbacks and the database result both end up here, so the view updates are
        // forced onto the UI thread.
        runOnUiThread {
            // The network error is shown only when the device is unreachable and the database also
            // cannot search this project offline.
            if (!TWXHttpKit.isReachable(this@TWXSearchActivity) && !TWXDatabaseHelper.canSearch(this@TWXSearchActivity, project!!)) {
                collectionView.configureWithError(R.string.error_no_network_connection, R.string.empty, R.string.empty)
                collectionView.onSizeResize(0, true)
                return@runOnUiThread
            }

            // Queries that are empty or shorter than two characters after trimming clear the error
            // area after a 500 ms delay. The trim drops every character at or below a space,
            // including control characters.
            if (TextUtils.isEmpty(searchQuery) || searchQuery.trim { it <= ' ' }.length < 2) {
                handler.postDelayed({
                    collectionView.configureWithError(R.string.empty, R.string.empty, R.string.empty)
                }, 500)
            }
            // For example, " a " trims to "a" (length 1), so canSearch turns false and the list is
            // sized to 0, while "ab" passes and updates searchQuery.
            if (searchQuery.trim { it <= ' ' }.length > 1) {
                canSearch = true
                this@TWXSearchActivity.searchQuery = searchQuery
                if (!isLoopCall) {
                    shouldExecuteQuery()
                }
            } else {
                canSearch = false
                collectionView.onSizeResize(0, true)
            }
        }
    }

    // Runs the search only once the query has stayed unchanged for one delay period
    internal fun shouldExecuteQuery() {
        isLoopCall = true
        // Example: the user types "cat", so the first tick stores "cat" and re-posts; if it is
        // unchanged after 500 ms, the search runs. Typing "cats" before then replaces
        // previousSearch and restarts the wait.
        if (previousSearch == searchQuery) {
            TWXNewAnalyticsService.getInstance(this)!!.trackSearch(project!!, searchQuery!!)
            collectionView.search(this, style, project, cellStyle, searchQuery, this, twxWebviewListener)
            // The "nothing found" top message is applied 500 ms after the search is started.
            handler.postDelayed({
                collectionView.configureWithErrorTopMessage(R.string.contentitems_nothing_found)
            }, 500)
            isLoopCall = false
            // Clearing these lets the next qualifying query start a fresh loop from search().
            previousSearch = null
            return
        }
        previousSearch = searchQuery
        handler.postDelayed({ shouldExecuteQuery() }, 500)
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                onBackPressed()
                onBackPressed()
            }
            // The hamburger item is consumed here; other items, including Home, fall through to
            // the superclass.
            MENU_HAMBURGER -> {
                toggleMenu()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onContentItemClicked(item: TWXContentItem?) {
        if (isDrawerOpen) {
            activityBrowseBinding.menuDrawerLayout.closeDrawers()
        }

        // The item's collection is looked up off the main thread, because navigation needs it
        // along with the project.
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<TWXCollection?> {
            override fun executeQuery(database: TWXDatabase): TWXCollection? {
                return database.collectionsDao().getById(item!!.collectionId)
            }

            override fun onResult(result: Any?) {
                val collection: TWXCollection? = result as TWXCollection?
                try {
                    TWXNewAnalyticsService.getInstance(this@TWXSearchActivity)!!.setSearchSource(item!!.id!!)
                    TWXNavigator.navigateToContentItem(item, collection, project!!, 0, this@TWXSearchActivity)
                } catch (e: Exception) {
                    TWXLogger.error(e)
                }
            }
        })

    }

    public override fun onContentItemDownloadIconClicked(item: TWXContentItem) {

    }

    public override fun onContentItemLongClicked(item: TWXContentItem) {

    }

    override fun onDetailPageHideTOC() {
    }

    override fun onDetailPageToggleTOC() {
    }

    /**
     * Two lists report sizes through this callback: "search" is the collection view and "menu" is
     * the hamburger menu view created in reloadData().
     */
    public override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        if (tag == "search") {
            if (canSearch) collectionView.onSizeResize(count, listLoaded)
            else collectionView.onSizeResize(0, listLoaded)
        } else if (tag == "menu") {
            // The menu view exists only when the project uses the hamburger menu, which is the
            // only case where it reports with this tag.
            twxMenuView!!.onSizeResize(count, listLoaded)
        }
    }

    public override fun reloadRecyclerView() {
        reloadData()
    }

    public override fun onDatabaseError(e: Exception?) {
        TWXAlerter.showError(e!!.localizedMessage, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Without a hamburger menu the drawer is locked shut, and a reload button is added unless
        // this is a preview publication; a loading button replaces either one while loading runs
        // in the background.
        if (project != null && project!!.useHamburgerMenu) {
            if (isLoadingBackground()) installLoadingButton(menu)
            else installMenuButton(menu, project)
        }
        else {
            // make sure the drawer isn't opened
            activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (isLoadingBackground()) installLoadingButton(menu)
            else if (!TWXPreferences.isTwixlPreviewPublication(this))
                installReloadButton(menu, project)
        }
        return true
    }

    override fun reloadData() {
        super.reloadData()
        // navigate more menu
        if (project != null && project!!.useHamburgerMenu) {
            // The menu view is built once; its width is hamburgerMenuWidth times the screen
            // density, so 280 at density 2.0 gives 560 px for both the view and its container.
            if (twxMenuView == null) {
                twxMenuView = TWXMenuView(this, "menu", project!!, twxWebviewListener)
                val params = RelativeLayout.LayoutParams((project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt(), RelativeLayout.LayoutParams.MATCH_PARENT)
                activityBrowseBinding.hamburgerContainer.addView(twxMenuView, params)
                val layoutParams = activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
                layoutParams.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this@TWXSearchActivity)).toInt()
            }
            // The menu is reconfigured on every reload, not only when it is first created.
            twxMenuView!!.configureMenuView(this, project, this)
        }

        if (style?.scrollDirection != null) {
            // Pull-to-refresh is turned off when the style scrolls horizontally and left on for
            // any other direction.
            activityBrowseBinding.swipeRefreshLayout.isEnabled = !style!!.scrollDirection.equals("horizontal", ignoreCase = true)
        }
        // This stops a spinner started by a swipe once the reload call returns.
        activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
    }

    override fun onStyleLoaded() {}

    /**
     * The drawer is closed first; a type that matches none of the cases below only closes it.
     */
    fun dismissAction(type: String?) {
        closeMenu()
        when (type) {
            "reload" -> {
                forceFullReloadWithHUD()
            }
            "debug" -> {
                toggleDebugOption()
            }
            "offline" -> {
                toggleOfflineOption(null)
            }
            "contentItem" -> {
                onContentItemClicked(contentItem)
            }
            "settings" -> {
                TWXNavigator.navigateToSettingsForProject(project, collection, null, this)
            }
        }
    }

    /* Menu related */
    private fun openMenu() {
        if (twxMenuView != null) {
            // Other content may have been placed in the container, so it is emptied and the menu
            // view is added back at the configured width.
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            (activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams).width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            activityBrowseBinding.hamburgerContainer.addView(twxMenuView)
            // Opening is posted so the container can lay out its new child before the drawer
            // opens.
            activityBrowseBinding.hamburgerContainer.post { activityBrowseBinding.menuDrawerLayout.openDrawer(Gravity.END) }
        }
    }

    private fun closeMenu() {
        activityBrowseBinding.menuDrawerLayout.closeDrawers()
    }

    private fun toggleMenu() {
        // if already visible close
        if (activityBrowseBinding.menuDrawerLayout.isDrawerVisible(activityBrowseBinding.hamburgerContainer)) {
            // A visible drawer showing some other view is switched to the menu, and
            // onPreDrawerOpen() is called, instead of being closed.
            if (activityBrowseBinding.hamburgerContainer.getChildAt(0) === twxMenuView) {
                closeMenu()
            } else {
                openMenu()
                onPreDrawerOpen()
            }
        } else {
            openMenu()
        }
    }

    override fun onHideCustomView(webView: WebView) {
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView) {
    }
}
