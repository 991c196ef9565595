/*
 * An abstract base activity for screens that show one collection of a project. It restores the
 * project, collection and content item from saved state or the intent, loads the collection's
 * style from the database and then calls onStyleLoaded, and runs the offline download of the
 * collection. A download starts in the menu, long-press or download-icon handlers, passes through
 * database size queries, and reaches toggleOfflineOptionCollectionOnline. That method subscribes
 * this activity to TWXDownloadSubscribe and adds a TWXDownloadProgressFragment tagged with
 * downloadId; progress, failure and completion then come back through the subscriber callbacks and
 * end in setDownloadCompleted. A main-looper Handler polls the download state every 6 seconds, and
 * the lifecycle methods save, restore or drop the download subscription.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.io.Serializable
import java.util.ArrayList
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.Locale

/**
 * Subclasses must implement onStyleLoaded, which runs after the style query in onCreate. The
 * fields project, collection, contentItem and showBackButton come from TWXBaseActivity; most
 * methods here read them with !!, so they assume onCreate found both project and collection.
 */
abstract class TWXBaseCollectionActivity : TWXBaseActivity(), TWXMenuItemsClickListener,
    TWXWebView.CustomViewListener, TWXBaseCollectionAdapter.CollectionAdapterListener,
    TWXDownloadSubscribe.TWXDownloaderSubscriber {
    /**
     * Bound to the main looper, so checkDownloadingState and the menu invalidation it triggers run
     * on the UI thread. Every post uses a 6000 ms delay, and onStop removes any pending post.
     */
    protected val refresh: Handler = Handler(Looper.getMainLooper())
    /**
     * Called from the style query's onResult in onCreate whether or not a style row was found, so
     * style may still be null when this runs.
     */
    protected abstract fun onStyleLoaded()
    internal open fun reloadContentItem(contentItem: TWXContentItem?) {
        // Optional implementation on subclass
    }

    /**
     * Created in onCreate only after project and collection are present. onResume,
     * checkDownloadingState and onCreate post it; onStop removes it.
     */
    private var runnable: Runnable? = null
    /**
     * Compared case-insensitively with collection.openCollectionAs: when they match, a finished
     * download opens the first content item instead of only reloading.
     */
    private val openCollectionAsDetail: String = "detail"

    /**
     * Set to true by forceFullReloadWithHUD and fullReload; nothing in this class sets it back to
     * false.
     */
    internal var isFullReloadNeeded: Boolean = false
    /**
     * Guards appDoesNotExistAnymore, so the project directory cleanup and the error navigation
     * start at most once per activity.
     */
    private var isProjectBeingDeleted = false
    /**
     * Set when toggleOfflineOption reports true. While it is true, the offline menu item ignores
     * clicks and the first back press only clears it instead of closing the screen.
     * onDownloadOfflineComplete and onBackPressed clear it.
     */
    private var isIconDownloadOnDemand = false
    /**
     * Either the content item passed with the intent or, when none was passed, the first item
     * whose target collection is this collection. onBackPressed returns it as the extra
     * "contentItemClicked".
     */
    protected var clickedContentItem: TWXContentItem? = null
    var isShowDebugInfo = false
        private set
    var style: TWXCollectionStyle? = null
        internal set
    /**
     * Becomes true the first time reloadData opens the paywall. After that, both paywall checks in
     * reloadData are skipped for the life of the activity.
     */
    protected var paywallActivityCalled = false
    /**
     * Set only by setDownloadCompleted. When it is true, onResume replays
     * onDownloadOfflineComplete, and onBackPressed sets result code 10.
     */
    private var isDownloadComplete: Boolean = false

    /**
     * Read by onBackPressed, where it also makes the activity set result code 10.
     */
    internal var isDownloadRemoved: Boolean = false
    internal var isDownloadCancelled: Boolean = false
    /**
     * Set in onCreate to the collection id. It serves as the fragment tag of the progress
     * fragment, the key for the saved unfinished-download marker, and, after the prefix
     * "offline_", the tag prefix that filters download updates.
     */
    internal var downloadId: String? = null
    protected var isDownloadFragmentDisplayed: Boolean = false
    /**
     * Passed to the progress fragment's arguments. retryToggleOfflineOptionCollectionOnline
     * compares it with the reader's maxFreeSpace.
     */
    internal var totalSizeToDownload = 0L
    internal var sizeDownloaded = 0L
    /**
     * Per-file sizes of the zip files and images of the download. reloadFragmentDataIfNeeded
     * replaces them with the job manager's status maps, which may be null.
     */
    internal var offlineZipFiles: MutableMap<String?, Long?>? = HashMap()
    internal var offlineImages: MutableMap<String?, Int?>? = HashMap()
    /**
     * Set when the UI is hidden (TRIM_MEMORY_UI_HIDDEN); the next onResume then refreshes the
     * project once and clears it.
     */
    private var isAppInBackground = false
    /**
     * Holds this activity from onCreate on; it is null before onCreate.
     */
    internal var context: Context? = null

    // -------------------------------------------
    // region Overrides
    // -------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this

        // The extras class loader must be set before the parcelable extras are read, so the
        // project and collection parcels can be unpacked.
        val bundle = intent.apply {
            setExtrasClassLoader(TWXCollection::class.java.classLoader)
            setExtrasClassLoader(TWXProject::class.java.classLoader)
        }.extras

        // Saved state wins over the intent: the saved parcels are read first, and the intent only
        // fills the values still null. Saved state is read only when the intent carries extras.
        bundle?.let {
            savedInstanceState?.let {
                project = it.getParcelable("project")
                collection = it.getParcelable("collection")
                contentItem = it.getParcelable("contentItem")
            }
            collection = collection ?: it.getParcelable("collection")
            project = project ?: it.getParcelable("project")
            contentItem = contentItem ?: it.getParcelable("contentItem")
        }

        // Without a collection or a project, onCreate stops here: no action bar, style load or
        // polling happens, and runnable stays null.
        if (collection == null || project == null) {
            return
        }

        downloadId = collection?.id
        // With no content item, the item that links to this collection is looked up so that
        // clickedContentItem can be returned on back.
        if (contentItem == null) {
            getContentItemFromCollection(project!!, collection!!)
        } else {
            clickedContentItem = contentItem
        }

        // Transitions are set for a root collection opened without an item; onBackPressed repeats
        // the same check on the way out.
        if (collection!!.isRoot && contentItem == null) {
            TWXActivityKit.configureTransitions(this)
        }

        // Only the exact value "N" hides the back button; a missing extra or any other value keeps
        // the inherited default.
        if (intent.hasExtra("show.back.button") && intent.getStringExtra("show.back.button") == "N") {
            showBackButton = false
        }
        setOptionActionBar(showBackButton, collection?.title)
        setActionBarTitle(collection!!.title)
        // A null openCollectionAs is reported to both analytics services as an empty string.
        TWXAnalyticsService.getInstance(applicationContext).trackCollectionIdView(collection, project, collection!!.openCollectionAs ?: "")
        TWXNewAnalyticsService.getInstance(applicationContext)?.trackCollectionIdView(collection, project, collection!!.openCollectionAs ?: "")
        // Looks up the style by project id and collectionStyleId and stores it in style before
        // returning it, so onStyleLoaded can read the field.
        TWXDatabaseHelper.executeTask(context!!, object : RoomCallback<TWXCollectionStyle?> {
            override fun executeQuery(database: TWXDatabase): TWXCollectionStyle? {
                if (project != null && collection != null) {
                    style = database.collectionStyleDao()!!.getFromCollectionStyleId(
                        project!!.id,
                        collection!!.collectionStyleId
                    )
                }
                return style
            }

            override fun onResult(result: Any?) {
                onStyleLoaded()
            }
        })
        runnable = Runnable {
            checkDownloadingState()
        }

        // Polling starts only for an offline collection whose project the job manager is
        // downloading right now, and the first check comes 6000 ms later.
        if (collection!!.isOffline && context != null
            && TWXDownloadManager.getJobManager(context!!)!!.isDownloadingProject(project!!.id))
        {
            refresh.postDelayed(runnable!!, 6000)
        }
    }

    /**
     * Writes the three parcels under the same keys that onCreate reads back. Any exception is
     * swallowed, so a failed put can leave the bundle partly filled.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            super.onSaveInstanceState(outState)
            if (null != project) {
                outState.putParcelable("project", project)
            }
            if (null != collection) {
                outState.putParcelable("collection", collection)
            }
            if (null != contentItem) {
                outState.putParcelable("contentItem", contentItem)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The debug and offline items are handled fully here and always return true. Home either shows
     * a close confirmation and returns, or stops the download and falls through. Every other item
     * goes to TWXActivityKit and then to super.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            MENU_DEBUG -> {
                toggleDebugOption()
                return true
            }
            MENU_OFFLINE -> {
                // While an on-demand icon download is running, further clicks are consumed without
                // any action.
                if (isIconDownloadOnDemand == false) {
                    toggleOfflineOption(object : TWXCallbackWithResult<Boolean> {
                        override fun callback(result: Boolean?) {
                            // A result of true means the on-demand download was accepted, so the
                            // icon switches to the queued cloud and further clicks are blocked;
                            // any other result shows the download icon.
                            if (result == true) {
                                menuItem.setIcon(R.drawable.ic_cloud_queue)
                                isIconDownloadOnDemand = true
                            } else {
                                menuItem.setIcon(R.drawable.ic_cloud_download)
                            }
                        }
                    })
                }
                return true
            }
            android.R.id.home -> {
                // In a scanned app, a root collection without a back button treats home as close.
                // A confirmation is shown, and only the completion string "OK" stops the download
                // and goes back.
                if (collection != null && collection?.isRoot == true && TWXReaderSettings.isScannedApp()
                        && !showBackButton) {
                    TWXAlerter.showOkCancel(
                        "",
                        resources.getString(R.string.close_project_text),
                        context,
                        resources.getString(R.string.fx_string_ok),
                        resources.getString(R.string.cancel),
                        object : TWXCallbackCompletion {
                            override fun complete(error: String?) {
                                if (error == "OK") {
                                    stopDownload()
                                    onBackPressed()
                                }
                            }
                        })
                    return true
                }
                // Otherwise the download is stopped, and the click still goes on to
                // TWXActivityKit's handler below.
                stopDownload()
            }
        }

        return TWXActivityKit.onOptionsItemSelected(
            this,
            this,
            menuItem,
            project,
            collection,
            null
        ) || super.onOptionsItemSelected(menuItem)
    }

    /**
     * Stops the job manager's download of this collection, clears the saved unfinished-download
     * marker and unsubscribes. project must be non-null whenever collection is.
     */
    private fun stopDownload() {
        if (collection != null) {
            TWXDownloadManager.getJobManager(this)!!.stopDownloadingCollections(project!!, arrayOf(collection!!))
        }
        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        TWXDownloadSubscribe.remove(this)
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu install the debug button again with the new
     * flag.
     */
    protected open fun toggleDebugOption() {
        isShowDebugInfo = !isShowDebugInfo
        invalidateOptionsMenu()
    }

    /**
     * Order matters: the cancel flag is set, and the download is stopped and unsubscribed, before
     * the result is set and the shared isOnDemand flag is reset. If isIconDownloadOnDemand is
     * true, this press only clears it and the screen stays open; the next press closes it.
     */
    override fun onBackPressed() {
        isDownloadCancelled = true
        stopDownloadingOfflineCollection()
        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        TWXDownloadSubscribe.remove(this)
        if (collection != null && collection?.isRoot == true && contentItem == null) {
            TWXActivityKit.configureTransitions(this)
        }

        // Result code 10 with the clicked item is set only after a download completed or was
        // removed; otherwise the caller gets no explicit result from here.
        if (isDownloadComplete || isDownloadRemoved) {
            setResult(10, Intent().apply {
                putExtra("contentItemClicked", clickedContentItem)
            })
        }
        isOnDemand = false
        invalidateOptionsMenu()

        if (!isIconDownloadOnDemand) {
            super.onBackPressed()
        }
        isIconDownloadOnDemand = false
    }

    private fun stopDownloadingOfflineCollection() {
        if (collection != null) {
            TWXDownloadManager.getJobManager(this)!!.stopDownloadingCollections(project!!, arrayOf(collection!!))
        }
    }

    fun displayError(errorText: String?) {
        runOnUiThread(Runnable { TWXAlerter.showError(errorText, this) })
    }

    /**
     * Runs from the posted runnable. While the project is still downloading it posts itself again,
     * so checks repeat every 6 seconds until the download ends or onStop removes the post. Each
     * tick also rebuilds the menu so the download button follows the state.
     */
    protected fun checkDownloadingState() {
        if (collection != null && collection!!.isOffline) {
            val context = this.context
            if (context != null && TWXDownloadManager.getJobManager(context)!!.isDownloadingProject(project!!.id)) {
                // Keep polling while the project is being downloaded
                if (collection!!.isOffline
                    || TWXDownloadManager.getJobManager(context)!!.isDownloadingProject(project!!.id)) {
                    refresh.postDelayed(runnable!!, 6000)
                }
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Marks the full reload and asks TWXNavigator to reload the whole project, with this activity
     * as the caller.
     */
    override fun forceFullReloadWithHUD() {
        isFullReloadNeeded = true
        TWXNavigator.reloadProject(project, false, true, this)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * If a progress fragment is still attached, an unfinished download is remembered so a
     * recreated activity can reattach in reloadFragmentDataIfNeeded; otherwise any old marker is
     * cleared. In both cases this activity unsubscribes before super.
     */
    override fun onDestroy() {
        val downloadFragment = supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
        if (downloadFragment != null) {
            saveFragmentStatusIfDownloadNotCompleted()
        } else {
            TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        }
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the UI-hidden level counts as going to the background. Lower or higher trim levels
        // leave the flag unchanged.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            isAppInBackground = true
        }
    }

    // -------------------------------------------
    // endregion
    // region Full Reload
    // -------------------------------------------

    protected fun fullReload(checkIfNeedsAReload: Boolean) {
        // With the check and a known next reload time, the project is updated only when that time
        // is not in the future and the server is reachable; otherwise the cached data is only
        // reloaded. Example: a next reload in the past while offline logs the message and calls
        // reloadData. Without the check, or with no next reload time, the project is always
        // updated.
        isFullReloadNeeded = true
        if (checkIfNeedsAReload && project!!.nextFullReload != null) {
            if (!TWXDateKit.isDatetimeGreaterThanCurrentDatetime(project!!.nextFullReload!!)
                && TWXHttpKit.isReachable(context!!)) {
                updateProject()
                return
            }
            TWXLogger.info("Collection doesn't need reload, next reload at " + project!!.nextFullReload)
            reloadData()
            return
        }
        updateProject()
    }

    private fun updateProject() {
        // A one-element array lets the callback object change the flag after this method returns.
        val isFunnel = booleanArrayOf(false)
        // Without an internet connection nothing is requested, and no reload happens here either.
        if (TWXDeviceKit.isInternetAvailable(context!!)) {
            ApplicationCalls.application(
                this,
                project!!.id,
                project!!.entitlementToken,
                true,
                TWXBaseCollectionActivityUpdateProjectCallback(this, isFunnel))
        }
    }

    /**
     * Case-insensitive substring test: "Error: invalid APP key" matches. A match also starts
     * appDoesNotExistAnymore. message must not be null.
     */
    fun isInvalidAppKeyException(message: String?): Boolean {
        if (message!!.uppercase(Locale.getDefault()).contains("Invalid app key".uppercase(Locale.getDefault()))) {
            appDoesNotExistAnymore(message)
            return true
        }
        return false
    }

    private fun appDoesNotExistAnymore(message: String) {
        // A non-root collection just finishes with the error. Only the root screen deletes the
        // project files and then shows the error view.
        if (collection != null && !(collection!!.isRoot)) {
            TWXActivityKit.finishWithError(message, this)
            return
        }
        if (!isProjectBeingDeleted) {
            isProjectBeingDeleted = true
            TWXCacheKit.cleanupProjectDirectory(context, project!!,
                object : TWXCallback {
                    override fun callback() {
                        // context is this activity, so the cast to Activity holds once onCreate
                        // has run.
                        TWXNavigator.navigateToErrorView(
                            context as Activity, message, false, true
                        )
                        finish()
                    }
                })
        }
    }

    /**
     * Before anything is shown, the paywall opens once when the collection is not purchased, or
     * when it needs entitlements that the project supports but has no token for. Otherwise, and on
     * every later call, the on-demand download check runs.
     */
    internal open fun reloadData() {
        if (collection != null) {
            setOptionActionBar(showBackButton, collection?.title)
            if (!paywallActivityCalled && !collection!!.isPurchased(context)) {
                TWXNavigator.navigateToPayWall(0, project, collection, contentItem, false, this)
                paywallActivityCalled = true
                return
            }
            if (!paywallActivityCalled && collection!!.requiresEntitlements && !project!!.hasEntitlementToken() && project!!.supportsEntitlements()) {
                TWXNavigator.navigateToPayWall(0, project, collection, contentItem, false, this)
                paywallActivityCalled = true
                return
            }
            toggleOfflineCollection()
        }
    }

    // -------------------------------------------
    // endregion
    // region Lifecycle
    // -------------------------------------------

    override fun onResume() {
        // Order: the project is refreshed after a return from the background, a finished download
        // is replayed, and then either polling starts or the progress fragment is refreshed.
        super.onResume()
        if (isAppInBackground) {
            updateProject()
            isAppInBackground = false
        }
        if (isDownloadComplete) {
            onDownloadOfflineComplete(downloadId!!)
        }
        if (collection != null) {
            // An online collection whose project is not downloading needs no polling, so only the
            // fragment data is refreshed.
            if (!collection!!.isOffline) {
                if (project == null ||
                    !TWXDownloadManager.getJobManager(context!!)!!.isDownloadingProject(project!!.id)
                ) {
                    reloadFragmentDataIfNeeded()
                    return
                }
            }
            // An offline collection, or a project still downloading, polls again; onStop removed
            // the earlier post.
            refresh.postDelayed(runnable!!, 6000)
        }
        reloadFragmentDataIfNeeded()
    }

    /**
     * Removing the runnable stops the 6-second polling while the screen is not visible; onResume
     * posts it again.
     */
    override fun onStop() {
        super.onStop()
        runnable?.let {
            refresh.removeCallbacks(it)
        }
    }

    // -------------------------------------------
    // endregion
    // region Menu Options
    // -------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Runs each time the menu is invalidated. The overflow listener is added again, and the
        // download and debug buttons are reinstalled from the current state.
        setOverflowButtonColor()
        configureWithProject(project, showBackButton, actionBarTitle)
        // The download button appears only on the browse screen, for a non-root, non-atomic
        // offline collection whose project is downloading.
        if (context is TWXBrowseCollectionActivity && collection != null && !(collection!!.isRoot)
                && !(collection!!.isAtomic) && (collection!!.isOffline) && TWXDownloadManager
                .getJobManager(this)!!.isDownloadingProject(project!!.id))
        {
            installDownloadButton(menu, project)
        }

        if (TWXDebugKit.isDebugMode()) {
            installDebugButton(menu, project, isShowDebugInfo)
        }

        if (supportActionBar != null && TWXReaderSettings.isScannedApp()) {
            // The close icon replaces the up arrow only on a scanned app's root collection without
            // a back button. It is tinted with the project's navBarTintColor, or with the reader
            // setting when there is no project.
            if (collection != null && collection?.isRoot == true && !showBackButton) {
                val drawable =
                    ContextCompat.getDrawable(this, com.allalin.pdflibrary.R.drawable.ic_close)

                drawable?.let {
                    val tintColor: Int = if (this.project == null) {
                        TWXReaderSettings.navBarTintColor()
                    } else {
                        TWXColorKit.parseColor(this.project!!.navBarTintColor!!)
                    }
                    TWXDrawableKit.setTintColorSrcIn(
                        drawable, tintColor
                    )
                }
                supportActionBar!!.setHomeAsUpIndicator(drawable)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The overflow button exists only after layout, so it is found by its content description in a
     * global layout listener.
     */
    private fun setOverflowButtonColor() {
        val overflowDescription: String = this.getString(R.string.abc_action_menu_overflow_description)
        val decorView = window.decorView as ViewGroup
        val viewTreeObserver = decorView.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val outViews = ArrayList<View>()
                decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                // The listener stays registered until the overflow view appears; it removes itself
                // only after tinting.
                if (outViews.isEmpty()) {
                    return
                }
                var colorToApply = TWXReaderSettings.navBarTintColor()
                if (this@TWXBaseCollectionActivity.project != null) {
                    colorToApply = TWXColorKit.parseColor(this@TWXBaseCollectionActivity.project!!.navBarTintColor)
                }
                val overflowImageView = outViews[0] as? AppCompatImageView
                overflowImageView?.setColorFilter(colorToApply)

                // Widens the overflow button to at least 50dp, converted with the current display
                // metrics.
                overflowImageView?.minimumWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50f,
                    resources.displayMetrics
                ).toInt()

                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    // -------------------------------------------
    // endregion
    // region Download Collection
    // -------------------------------------------
    private fun toggleOfflineOptionCollectionOffline(
        project: TWXProject,
        collection: TWXCollection,
        clickedContentItem: TWXContentItem?,
        callback: TWXCallbackWithResult<Boolean>?
    ) {
        TWXDatabaseHelper.executeTask(
            this,
            object : RoomCallback<TWXCollection?> {
                override fun executeQuery(database: TWXDatabase): TWXCollection? {
                    database.collectionsDao()?.updateIsOffline(collection.id, project.id, false)
                    return collection
                }

                override fun onResult(result: Any?) {
                    if (clickedContentItem == null
                        || !clickedContentItem.contentType.equals("collection-link", true)
                    ) {
                        reloadData()
                    }
                    callback?.callback(false)
                }
            })
    }

    /**
     * Writes only when the stored flag differs. It then reads the row back and replaces
     * collection, so later isOffline checks see the new value. setDownloadCompleted calls it with
     * true.
     */
    internal fun renewCollectionOffline(newOffline: Boolean) {
        if (collection != null && collection!!.isOffline != newOffline) {
            TWXDatabaseHelper.executeTask(context,
                object : RoomCallback<TWXCollection?> {
                    override fun executeQuery(database: TWXDatabase): TWXCollection? {
                        val dao = database.collectionsDao()!!
                        dao.updateIsOffline(collection!!.id, project!!.id, newOffline)
                        return dao.getById(collection!!.id)
                    }

                    override fun onResult(result: Any?) {
                        if (result is TWXCollection) {
                            collection = result
                        }
                    }
                })
        }
    }

    private fun toggleOfflineOptionCollectionOnlineOnDemandWithDialog(
        project: TWXProject,
        collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean>?
    ) {
        if (collection == null) {
            runOnUiThread(Runnable { Toast.makeText(context, "Nothing to download", Toast.LENGTH_LONG).show() })
        } else {
            TWXDatabaseHelper.executeTask(this,
                object : RoomCallback<Long?> {
                    override fun executeQuery(database: TWXDatabase): Long? {
                        return database.collectionsDao()!!.getCollectionSize(project.id, collection.id)
                    }

                    override fun onResult(result: Any?) {
                        if (result is Long && result != 0L) {
                            if (!collection.isRoot) {
                                callback?.callback(true)
                            } else {
                                TWXAlerter.showOkCancel(
                                    "",
                                    getString(R.string.default_should_download_app),
                                    context,
                                    getString(R.string.fx_string_ok),
                                    getString(R.string.cancel),
                                    object : TWXCallbackCompletion {
                                        override fun complete(error: String?) {
                                            if (error == "OK") {
                                                toggleOfflineOptionCollectionOnline(
                                                    project, collection, downloadId)
                                            } else {
                                                onBackPressed()
                                            }
                                        }
                                    })
                            }
                        }
                    }
                })
        }
    }

    /**
     * Used when the download icon is clicked. A null collection shows a toast. A size of zero or
     * null does nothing, a non-root collection reports true to the callback, and a root collection
     * starts the download at once without asking.
     */
    private fun toggleOfflineOptionCollectionOnlineOnDemandWithoutDialog(
        project: TWXProject,
        collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean>?
    ) {
        if (collection == null) {
            runOnUiThread(Runnable { Toast.makeText(context, "Nothing to download", Toast.LENGTH_LONG).show() })
        } else {
            TWXDatabaseHelper.executeTask(this, object : RoomCallback<Long?> {
                override fun executeQuery(database: TWXDatabase): Long? {
                    return database.collectionsDao()!!.getCollectionSize(project.id, collection.id)
                }

                override fun onResult(result: Any?) {
                    if (result is Long && result != 0L) {
                        if (!collection.isRoot) {
                            callback?.callback(true)
                        } else {
                            toggleOfflineOptionCollectionOnline(
                                project, collection, downloadId
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Subscribes first, so that progress and completion reach this activity even while the
     * download is being checked. If the collection is already on disk, nothing more happens;
     * otherwise the progress fragment is added and the download starts. A null collection leaves
     * only the subscription.
     */
    internal fun toggleOfflineOptionCollectionOnline(
        project: TWXProject,
        collection: TWXCollection?,
        downloadId: String?
    ) {
        val activity = this
        TWXDownloadSubscribe.subscribe(activity)
        if (collection != null) {
            TWXDownloadManager.getJobManager(context!!)!!.isOfflineDownloaded(
                project, arrayOf<TWXCollection>(collection),
                object : TWXCallbackWithResult<Boolean> {
                    override fun callback(result: Boolean?) {
                        if (result == true) {
                            return
                        }
                        activity.setDownloadProgressFragmentFirstTime(project, collection, downloadId)
                    }
                })
        }
    }

    /**
     * The running download is stopped and started again only if it fits. Example: with
     * maxFreeSpace 500 and totalSizeToDownload 800, the fragment shows a no-space error for 800;
     * with maxFreeSpace 0, the download restarts.
     */
    fun retryToggleOfflineOptionCollectionOnline() {
        stopDownloadingOfflineCollection()
        val maxFreeSpace = TWXReaderSettings.maxFreeSpace(context)
        // A free space below 1 means no limit is known
        if (maxFreeSpace < 1 || totalSizeToDownload <= maxFreeSpace) {
            if (context != null && collection != null) {
                TWXDownloadManager.getJobManager(context!!)!!.startDownloadingCollections(project!!, arrayOf(collection!!))
            }
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            fragment?.setNoSpaceLeftError(totalSizeToDownload)
        }
    }

    /**
     * Starts a download only for an atomic or on-demand collection that is not yet offline. A
     * saved unfinished download or an existing subscription means a fragment is already tracking
     * it, so no second one is started.
     */
    private fun toggleOfflineCollection() {
        if (collection != null && (collection!!.isAtomic || isOnDemand)
                && !(collection!!.isOffline) && !TWXDownloadSubscribe
                .subscriberUnfinishedDownloadExists(downloadId)
                && !TWXDownloadSubscribe.isSubberSubscribed(this)) {
            toggleOfflineOptionCollectionOnline(
                project!!, collection, downloadId )
        }
    }

    /**
     * Checks the same collection conditions as toggleOfflineCollection, without the subscription
     * checks.
     */
    protected fun isToggleOfflineCollection(): Boolean {
        return collection != null && (collection!!.isAtomic || isOnDemand) && !(collection!!.isOffline)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-enables the views that a menu click disabled, whatever the result code.
        menuItemEnableAllViewsAgain()
        // The screen that closed may have changed the stored project (a sign-in or sign-out in the dialog): the next
        // loads and the paywall take its row, not the copy this screen got with its intent.
        project?.let { current -> TWXDatabaseHelper.executeTask(this, object : RoomCallback<TWXProject> {
            override fun executeQuery(database: TWXDatabase): TWXProject? = database.projectsDao().getProjectById(current.id)
            // If the project row is not found, the current project is kept.
            override fun onResult(result: Any?) { project = result as TWXProject? ?: project }
        }) }
    }

    protected fun getResultMessage(data: Intent?): Int {
        // Returns 2 when data is null or carries no message extra.
        return data?.getIntExtra("com.allalin.twixlreader.MESSAGE", 2) ?: 2
    }

    /**
     * An offline collection goes to the offline size query with no clicked item. Any other
     * collection goes to the online icon query, and a null collection does nothing.
     */
    protected fun toggleOfflineOption(callback: TWXCallbackWithResult<Boolean>?) {
        if (collection != null && collection!!.isOffline) {
            TWXDatabaseHelper.executeTask(this, CollectionOfflineSizeQuery(this, project!!, collection!!, null, callback))
            return
        }
        collection?.let { TWXDatabaseHelper.executeTask(this, CollectionOnlineIconQuery(this, project!!, it, callback)) }
    }

    private fun toggleOfflineOptionCollectionOnlineIconOnDemand(
        project: TWXProject,
        collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean>?
    ) {
        if (collection != null) {
            TWXDatabaseHelper.executeTask(this, object : RoomCallback<Long?> {
                override fun executeQuery(database: TWXDatabase): Long? {
                    return database.collectionsDao()!!.getCollectionSize(project.id, collection.id)
                }

                override fun onResult(result: Any?) {
                    if (result is Long && result != 0L) {
                        if (!collection.isRoot) {
                            callback?.callback(true)
                        } else {
                            TWXAlerter.showOkCancel(
                                "",
                                getString(R.string.default_should_download_app),
                                context,
                                getString(R.string.fx_string_ok),
                                getString(R.string.cancel),
                                object : TWXCallbackCompletion {
                                    override fun complete(error: String?) {
                                        if (error == "OK") {
                                            toggleOfflineOptionCollectionOnline(
                                                project, collection, downloadId
                                            )
                                        } else {
                                            onBackPressed()
                                        }
                                    }
                                })
                            callback?.callback(true)
                        }
                    }
                }
            })
        }
    }

    /**
     * Resolves the item's target collection together with its items when a target is set, or else
     * the item's own collection, whose item list is never loaded. Only a non-root collection-link
     * with items acts: an offline target goes to the size query, and an online one sets the shared
     * isOnDemand flag and starts the on-demand query.
     */
    protected fun toggleLongPressOfflineCollectionOption(
        item: TWXContentItem,
        callback: TWXCallbackWithResult<Boolean>
    ) {
        TWXDatabaseHelper.executeTask(context!!, object : RoomCallback<Any?> {
            var details: List<TWXContentItem?>? = null
            override fun onResult(result: Any?) {
                val collection = result as? TWXCollection
                // This contentType check is case-sensitive, unlike the other contentType checks in
                // this class.
                if (collection != null && !(collection.isRoot) &&
                        item.contentType.equals("collection-link") &&
                        details?.isNotEmpty() == true
                ) {
                    if (collection.isOffline) {
                        TWXDatabaseHelper.executeTask(context, CollectionOfflineSizeQuery(this@TWXBaseCollectionActivity,
                            project!!, collection, item, callback))
                    } else if (!collection.isOffline) {
                        isOnDemand = true
                        TWXDatabaseHelper.executeTask(context, CollectionOnDemandQuery(
                            this@TWXBaseCollectionActivity, project!!, collection, callback
                        ))
                    }
                }
            }

            override fun executeQuery(database: TWXDatabase): Any? {
                val collection = if (item.targetCollectionId == null) {
                    database.collectionsDao()!!.getById(item.collectionId)
                } else {
                    database.collectionsDao()!!.getById(item.targetCollectionId)?.also {
                        // Save for later, to not open multiple db connections at the same time
                        details = database.itemDao()?.getAllFromCollectionId(it.projectId, it.id)
                    }
                }
                return collection
            }
        })
    }

    /**
     * Resolves the collection the same way as the long-press handler. Only a non-root, online
     * collection-link target with items starts a download, with no dialog, after setting the
     * shared isOnDemand flag.
     */
    protected fun toggleDownloadIconClickedOfflineCollectionOption(
        item: TWXContentItem,
        callback: TWXCallbackWithResult<Boolean>
    ) {

        TWXDatabaseHelper.executeTask(context!!, object : RoomCallback<Any?> {
            var details: List<TWXContentItem?>? = null
            override fun onResult(result: Any?) {

                val collection = result as? TWXCollection
                if (collection != null && !(collection.isRoot) &&
                    item.contentType.equals("collection-link") &&
                    details?.isNotEmpty() == true) {
                    if (!collection.isOffline) {
                        isOnDemand = true
                        toggleOfflineOptionCollectionOnlineOnDemandWithoutDialog(
                            project!!,
                            collection,
                            callback
                        )
                    }
                }
            }

            override fun executeQuery(database: TWXDatabase): Any? {
                val collection = if (item.targetCollectionId == null) {
                    database.collectionsDao()!!.getById(item.collectionId)
                } else {
                    database.collectionsDao()!!.getById(item.targetCollectionId)?.also {
                        // Save for later, to not open multiple db connections at the same time
                        details = database.itemDao()?.getAllFromCollectionId(it.projectId, it.id)
                    }
                }
                return collection
            }
        })
    }

    // -------------------------------------------
    // endregion
    // region Download Collection Listeners
    // -------------------------------------------

    override fun onDownloadOfflineComplete(downloadId: String) {
        // Handles only this screen's download id, compared case-insensitively, and only once.
        // Below 100 percent it asks whether the files are already on disk; if they are, the
        // download completes anyway and a pdf item opens at once.
        val downloadFragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?

        val activity = this
        if (downloadId.equals(this.downloadId, true) && !isDownloadComplete) {
            if (downloadFragment != null && downloadFragment.valueProgressBar != 100 &&
                context != null && collection != null)
            {
                TWXDownloadManager.getJobManager(context!!)!!.isOfflineDownloaded(
                    project!!, arrayOf(collection!!),
                    object : TWXCallbackWithResult<Boolean> {
                        override fun callback(result: Boolean?) {
                            if (result == true && !activity.isFinishing) {
                                activity.runOnUiThread {
                                    setDownloadCompleted(downloadFragment, true)
                                    val item = contentItem
                                    if (item != null && item.contentType.equals("pdf", true)) {
                                        removeLoadingFragment(this@TWXBaseCollectionActivity.downloadId)
                                        TWXNavigator.navigateToContentItem(item, collection, project!!, 0, activity)
                                    }
                                }
                            }
                        }
                    })
            }
            // Does nothing below 100 percent. The on-disk case above completes through its own
            // call, after the check returns.
            setDownloadCompleted(downloadFragment)
            isOnDemand = false
            isIconDownloadOnDemand = false
            invalidateOptionsMenu()
        } else {
            // Reached when onResume replays a completed download. If the fragment is still
            // attached, the flag is cleared and the call repeats. The repeat takes the first
            // branch only when the id matches this screen's downloadId, and from there the
            // fragment can be removed.
            if (isDownloadComplete) {
                val settingDownloadFragment =
                    supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
                if (settingDownloadFragment != null) {
                    isDownloadComplete = false
                    isOnDemand = false
                    onDownloadOfflineComplete(downloadId)
                }
            }
        }
    }

    /**
     * Does nothing below 100 percent, unless the files were found on disk. On completion it marks
     * the collection offline, stops listening and sets isDownloadComplete. A detail collection
     * then opens its first item; any other collection reloads.
     */
    internal fun setDownloadCompleted(downloadFragment: TWXDownloadProgressFragment?, filesOnDisk: Boolean = false) {
        if (downloadFragment != null && (filesOnDisk || downloadFragment.valueProgressBar == 100)) {
            renewCollectionOffline(true)
            // A pdf item keeps its loading fragment here, because onDownloadOfflineComplete
            // removes it just before opening the pdf.
            if (contentItem != null) {
                if (!contentItem!!.contentType.equals("pdf", true)) {
                    removeLoadingFragment(downloadId)
                }
            } else {
                removeLoadingFragment(downloadId)
            }
            TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
            TWXDownloadSubscribe.remove(this)
            isDownloadComplete = true
            // openCollectionAs is compared with "detail" ignoring case.
            if (collection!!.openCollectionAs.equals(openCollectionAsDetail, true)) {
                navigateToFirstContentItem(project!!, collection)
            } else {
                reloadData()
            }
        }
    }

    /**
     * Only updates whose tag starts with "offline_" followed by this downloadId are applied. The
     * fragment gets the default zip sizes once, while its own progress map is still empty.
     */
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        if (update.tag.startsWith("offline_" + downloadId)) {
            val fragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?

            if (fragment != null) {
                if (fragment.offlineProgressZipFiles!!.isEmpty()) {
                    fragment.setDefaultOfflineFileSizeProgress(offlineZipFiles!!)
                }
                fragment.onArticleDownloadedUpdateProgress(
                    update.stage,
                    update.item.id,
                    update.tag,
                    update.progress,
                    offlineZipFiles!!, offlineImages!!
                )
            }
        }
    }

    /**
     * A failed item only raises the fragment's error count; the download is not stopped here.
     */
    override fun onDownloadFailed(update: TWXArticleUpdate) {
        if (update.tag.startsWith("offline_" + downloadId)) {
            val fragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            fragment?.increaseDownloadError()
        }
    }


    // -------------------------------------------
    // endregion
    // region Download Collection Fragments
    // -------------------------------------------

    private fun addLoadingFragment(containerViewId: Int, fragment: Fragment, tag: String?) {
        // commitAllowingStateLoss allows the fragment to be added even after state was saved. The
        // displayed flag is set only when the commit does not throw.
        try {
            supportFragmentManager.beginTransaction().add(containerViewId, fragment, tag)
                .disallowAddToBackStack().commitAllowingStateLoss()
            isDownloadFragmentDisplayed = true
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Looks up the fragment by downloadId before removing the fragment found under tag. An
     * IllegalStateException from the commit, such as after state was saved, is ignored.
     */
    internal fun removeLoadingFragment(tag: String?) {
        try {
            if (supportFragmentManager.findFragmentByTag(downloadId) != null) {
                supportFragmentManager.beginTransaction()
                    .remove(supportFragmentManager.findFragmentByTag(tag)!!).commit()
            }
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Only an online collection whose download is still subscribed is marked unfinished, so
     * reloadFragmentDataIfNeeded can reattach to it later.
     */
    private fun saveFragmentStatusIfDownloadNotCompleted() {
        if (collection != null && !(collection!!.isOffline) &&
                TWXDownloadSubscribe.isSubberSubscribed(this)
        ) {
            TWXDownloadSubscribe.saveUnfinishedDownloadSubscriber(downloadId)
        }
    }

    /**
     * Reattaches a recreated screen to a download still running in the background. This happens
     * only when the fragment exists, the collection is online and an unfinished marker was saved.
     */
    private fun reloadFragmentDataIfNeeded() {
        val fragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?

        if (fragment != null && collection != null && !(collection!!.isOffline)
                && TWXDownloadSubscribe.subscriberUnfinishedDownloadExists(downloadId))
        {
            if (context != null) {
                // The job manager's status maps replace the local ones, so the progress shown
                // matches the background download.
                val backgroundValues =
                    TWXDownloadManager.getJobManager(context!!)!!.getDownloadStatus(downloadId)
                if (backgroundValues != null) {
                    offlineImages = backgroundValues["offlineImagesSize"] as MutableMap<String?, Int?>?
                    offlineZipFiles =
                        backgroundValues["offlineZipFilesSize"] as MutableMap<String?, Long?>?
                }
                TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem?> {
                    override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                        val items = database.itemDao()!!.getAllFromCollectionId(
                            project!!.id, collection!!.id
                        ) as ArrayList<TWXContentItem?>
                        // The first item is the one with the lowest orderPosition.
                        return items.sortedBy { it?.orderPosition }[0]
                    }

                    override fun onResult(result: Any?) {
                        val args = Bundle()
                        args.putString("title", collection!!.title)
                        // The key "fisrtContentItem" is spelled as it stands, and the same key is
                        // used in firstBundleProgressFragment.
                        args.putParcelable("fisrtContentItem", result as TWXContentItem?)
                        args.putParcelable("style", style)
                        args.putSerializable("offlineImagesSize", offlineImages as Serializable?)
                        args.putSerializable("offlineZipFilesSize", offlineZipFiles as Serializable?)
                        args.putString("buttonText", progressFragmentButton)
                        if (backgroundValues != null) {
                            var sizedownloaded: Long = 0
                            val offlineProgressZipFiles =
                                backgroundValues["offlineProgressZipFiles"] as Map<String?, Any?>?
                            if (offlineProgressZipFiles != null) {
                                try {
                                    if (offlineZipFiles != null) {
                                        for ((key, progress) in offlineProgressZipFiles) {
                                            val value = (progress as Number).toInt()
                                            // A finished file counts with its full size; a partial
                                            // one counts as size / 100 * progress in integer math.
                                            // Example: 12345 at 40 percent gives 123 * 40 = 4920.
                                            val downloaded: Long = if (value == 100) {
                                                (offlineZipFiles as HashMap<String?, Long?>)[key]!!
                                            } else {
                                                (offlineZipFiles as HashMap<String?, Long?>)[key]!! / 100 * value
                                            }
                                            sizedownloaded += downloaded
                                        }
                                    }
                                } catch (e: ConcurrentModificationException) {
                                    //ignore
                                }
                            }
                            // This local value shadows the field; it is read from the background
                            // status and must be present.
                            val totalSizeToDownload =
                                backgroundValues["totalSizeToDownload"] as Long?
                            args.putLong("totalSizeToDownload", totalSizeToDownload!!)
                            args.putLong("sizedownloaded", sizedownloaded)
                        }
                        fragment.setData(args)
                    }
                })
                // Subscribes again and then clears the marker, so onDestroy can save it again if
                // the screen goes away before the download finishes.
                TWXDownloadSubscribe.subscribe(this)
                TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
            }
        }
    }

    /**
     * Loads the first item by orderPosition, adds a new progress fragment tagged with downloadId
     * to content_frame, and then starts the size and space check.
     */
    internal fun setDownloadProgressFragmentFirstTime(
        project: TWXProject, collection: TWXCollection?,
        downloadId: String?
    ) {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem?> {
            override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                val items = database.itemDao()!!
                    .getAllFromCollectionId(project.id, collection!!.id) as ArrayList<TWXContentItem?>
                return items.sortedBy { it?.orderPosition }[0]
            }

            override fun onResult(result: Any?) {
                val args: Bundle = firstBundleProgressFragment(collection, result as TWXContentItem?)
                val progressFragment = TWXDownloadProgressFragment()
                progressFragment.arguments = args

                addLoadingFragment(R.id.content_frame, progressFragment, downloadId)
                // The size and space check starts the download once the fragment is there to show it.
                CollectionOnlineQuery(this@TWXBaseCollectionActivity, this@TWXBaseCollectionActivity, downloadId!!, collection!!, project).run()
            }
        })
    }

    /**
     * Holds the initial progress values. reloadFragmentDataIfNeeded builds the same keys plus the
     * size maps and the button text.
     */
    internal fun firstBundleProgressFragment(
        collection: TWXCollection?,
        firstContentItem: TWXContentItem?
    ): Bundle {
        val args = Bundle()
        args.putString("title", collection!!.title)
        args.putParcelable("fisrtContentItem", firstContentItem)
        args.putParcelable("style", style)
        args.putLong("totalSizeToDownload", totalSizeToDownload)
        args.putLong("sizedownloaded", sizeDownloaded)

        return args
    }

    // -------------------------------------------
    // endregion
    // region Right After Download
    // -------------------------------------------

    private fun navigateToFirstContentItem(project: TWXProject, collection: TWXCollection?) {
        // After a download, the list is reloaded. A weblink first item is opened as a URL; any
        // other first item is opened only for a detail collection.
        TWXDatabaseHelper.executeTask(
            context,
            object : RoomCallback<TWXContentItem?> {
                override fun onResult(result: Any?) {
                    if (result is TWXContentItem) {
                        reloadData()
                        if (result.contentType == "weblink") {
                            navigateToWebLink(result)
                        } else {
                            if (collection!!.openCollectionAs.equals(
                                    openCollectionAsDetail,
                                    true
                                )
                            ) {
                                TWXNavigator.navigateToContentItem(
                                    result, collection, project, 0,
                                    context as Activity
                                )
                            }
                        }
                    }
                }

                override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                    val list = database.itemDao()!!
                        .getAllFromCollectionId(project.id, collection!!.id) as ArrayList<TWXContentItem?>
                    return list.sortedBy { it?.orderPosition }[0]
                }
            })
    }

    private fun navigateToWebLink(item: TWXContentItem) {
        try {
            val uri = Uri.parse(item.contentData)

            // A tp-navigate-up link is ignored on a root collection.
            if (collection!!.isRoot
                && uri.scheme.equals("tp-navigate-up", true)
            ) {
                return
            }

            TWXUrlNavigator(uri.toString(), this, project!!, collection).start()

        } catch (e: Exception) {
            TWXLogger.error(e)
            TWXAlerter.showError(e.toString(), context)
        }
    }

    // -------------------------------------------
    // endregion
    // region Data
    // -------------------------------------------

    private fun getContentItemFromCollection(
        project: TWXProject,
        collection: TWXCollection
    ) {
        // The first item whose target collection is this collection becomes clickedContentItem. An
        // empty or missing result leaves it null.
        TWXDatabaseHelper.executeTask(context!!, object : RoomCallback<List<TWXContentItem>?> {
            override fun onResult(result: Any?) {
                if (result is List<*> && result.isNotEmpty()) {
                    clickedContentItem = result[0] as TWXContentItem?
                }
            }

            override fun executeQuery(database: TWXDatabase): List<TWXContentItem>? {
                return database.itemDao()
                    ?.getByTargetCollectionId(project.id, collection.id)
            }
        })
    }

    /**
     * The text is stored in the companion object, so it is shared by every instance. Only
     * reloadFragmentDataIfNeeded reads it, passing it to the fragment as "buttonText".
     */
    fun setButtonText(text: String?) {
        progressFragmentButton = text
    }

    /**
     * Both values are shared by all instances of this class and its subclasses. isOnDemand set by
     * one screen is seen by the next until onBackPressed or a completed download resets it.
     */
    companion object {
        internal var isOnDemand = false
        private var progressFragmentButton: String? = null
    }
}
