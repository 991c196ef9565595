package com.allalin.articlelibrary.ui.detail.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailViewPager
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import java.io.File

/**
 * A page of the detail pager: reads its arguments, shows a loading view while it reads its
 * content item from the database (and downloads an image or package not yet there), then lets
 * the subclass build its content view. The pager calls
 * onLoad/onUnload when the page becomes and stops being the current one.
 */
abstract class TWXDetailPage : Fragment(), TWXDownloadSubscribe.TWXDownloaderSubscriber {

    var project: TWXProject? = null
    var collection: TWXCollection? = null
    var style: TWXCollectionStyle? = null
    var contentItem: TWXContentItem? = null
    var contentItemLocalFolder: String? = null
        private set
    var position = 0
        private set
    var pageNumber = 0
    private var contentItemId: String? = null

    var mainLayout: RelativeLayout? = null
    var loadingLayout: View? = null

    /** Exposed to the page's JavaScript by the web page. */
    val twxWebViewListener: TWXWebViewListener = object : TWXWebViewListener {}

    val activityContext: Context?
        get() = activity

    val detailViewPager: TWXDetailViewPager?
        get() = (activity as? TWXDetailCollectionActivity)?.itemsPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.classLoader = TWXProject::class.java.classLoader
            project = it.getParcelable("project")
            collection = it.getParcelable("collection")
            style = it.getParcelable("style")
            contentItemId = it.getString("contentItemId")
            position = it.getInt("position")
            pageNumber = it.getInt("page_number")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainLayout = RelativeLayout(inflater.context)
        onCreateLoadView()
        return mainLayout!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mainLayout = null
        loadingLayout = null
    }

    /** Shows the loading view and reads the content item; onCreateContentCompleteView follows. */
    open fun onCreateLoadView() {
        val layout = mainLayout ?: return
        val context = layout.context
        val loading = ProgressBar(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout.removeAllViews()
        layout.addView(loading, params)
        loadingLayout = loading
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem> {
            private var download = false

            override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                val item = database.itemDao()?.getById(contentItemId)
                if (item != null) contentItemLocalFolder = File(item.localFolderPath("", context)).path
                // images and packages are shown from their files: fetched first when not there yet
                download = item != null && item.hasContent && (item.isPackaged || this@TWXDetailPage is TWXDetailPageImage) &&
                        !item.isDownloaded(context) && !File(item.localFolderPath("index.json", context)).exists()
                return item
            }

            override fun onResult(result: Any?) {
                if (!isAdded || mainLayout == null) return
                contentItem = result as TWXContentItem?
                if (contentItem == null) {
                    onContentItemError(getString(R.string.error_no_content_available))
                    return
                }
                val project = project
                val collection = collection
                if (download && project != null && collection != null) {
                    TWXDownloadSubscribe.subscribe(this@TWXDetailPage)
                    TWXDownloadManager.getJobManager(context)!!.downloadArticle(downloadTag(), project, collection, contentItem!!, false)
                } else {
                    showContent()
                }
            }
        })
    }

    private fun downloadTag() = "detail_$contentItemId"

    /**
     * The pager's onLoad first when the page is the current one (the page's views do not exist yet), then the content view;
     * the current page's item becomes the web pages' current item, so its web page loads at once.
     */
    private fun showContent() {
        if (detailViewPager?.isFragmentVisible(this) == true) {
            onLoad()
            TWXDetailPageWebviewer.currentContentItem = contentItem
        }
        onCreateContentCompleteView()
    }

    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        if (update.tag != downloadTag() || update.stage != TWXArticleUpdate.STAGE_DONE) return
        TWXDownloadSubscribe.remove(this)
        if (isAdded && mainLayout != null) showContent()
    }

    override fun onDownloadFailed(update: TWXArticleUpdate) {
        if (update.tag != downloadTag()) return
        TWXDownloadSubscribe.remove(this)
        if (isAdded) onContentItemError(update.throwable?.message ?: getString(R.string.error_no_content_available))
    }

    override fun onDownloadOfflineComplete(downloadId: String) {
    }

    override fun onDestroy() {
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }

    /** The content item is read; subclasses build their content view. */
    open fun onCreateContentCompleteView() {
    }

    /** The page became the current page of the pager: a view of the item (the movie page records its own old-format view). */
    open fun onLoad() {
        val context = activity?.applicationContext ?: return
        val project = project ?: return
        TWXNewAnalyticsService.getInstance(context)?.trackContentItemIdView(project, collection, contentItem, pageNumber)
        if (this !is TWXDetailPageMovie) TWXAnalyticsService.getInstance(context).trackContentItemIdView(project, collection, contentItem, pageNumber)
    }

    /** The page stopped being the current page. */
    open fun onUnload() {
    }

    /** True when the page consumed the back press. */
    open fun onBackPressed(): Boolean = false

    /** Shows the error in place of the content. */
    fun onContentItemError(error: String?) {
        TWXLogger.error(error)
        val layout = mainLayout ?: return
        val text = TextView(layout.context)
        text.text = error
        text.gravity = Gravity.CENTER
        text.setTextColor(Color.GRAY)
        layout.removeAllViews()
        layout.addView(text, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Follows a link the page does not handle itself. */
    fun onLoadURL(url: String?): Boolean {
        val activity = activity ?: return false
        val project = project ?: return false
        if (url == null) return false
        return TWXUrlNavigator(url, activity, project, collection, contentItem, null, position, pageNumber).start()
    }

    fun onDetailPageShowNavigationTools() {
        (activity as? TWXDetailCollectionActivity)?.onDetailPageShowNavigationTools()
    }

    fun onDetailPageHideNavigationTools() {
        (activity as? TWXDetailCollectionActivity)?.onDetailPageHideNavigationTools()
    }

    fun onDetailPageToggleNavigationTools() {
        (activity as? TWXDetailCollectionActivity)?.onDetailPageToggleNavigationTools()
    }
}
