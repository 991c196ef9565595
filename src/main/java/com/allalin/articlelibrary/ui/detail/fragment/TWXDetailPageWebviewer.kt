/*
 * Shows one content item as a web page inside a pager of detail pages. When the content view is
 * ready, this page builds a TWXWebView. A background job then reloads the item from the Room
 * database, renders a local index.html from a Mustache template and the item's index.json, and
 * loads either the remote URL or the local file on the main thread. PDF items are handed to the
 * navigator and the host activity is finished instead. Link taps and new-window requests go
 * through doLoadUrl, which routes tp- schemes, PDFs and marked http links. The companion's
 * currentContentItem is shared by every instance and decides which page loads at once.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import com.github.mustachejava.DefaultMustacheFactory
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.detail.article.util.TWXPdfUtil
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * Registers itself as the web view's callback, so loading, errors, window requests and URL
 * decisions come back to this page.
 */
class TWXDetailPageWebviewer : TWXDetailPage(), TWXWebView.TWXCallbackWebView {

    /**
     * Non-null means the view for this content pass is already built; onCreateLoadView resets it
     * to null.
     */
    private var webView: TWXWebView? = null
    /**
     * Either the item's remote URL or, for packaged items, a local path; onLoad reuses it to
     * reload.
     */
    protected var contentUrl: String? = null

    override fun onCreateLoadView() {
        // Clearing this lets the next onCreateContentCompleteView build a fresh web view instead
        // of stopping at its guard.
        webView = null
        super.onCreateLoadView()
    }

    override fun onCreateContentCompleteView() {
        // Remove "loading" view
        if (mainLayout != null && loadingLayout != null) {
            mainLayout!!.removeView(loadingLayout)
        }

        // The loading view is removed first, so it goes even when this returns early because a web
        // view exists or the fragment is detached.
        if (webView != null || activity == null) return
        super.onCreateContentCompleteView()
        changeToCorrectNavigation()

        // Must exist before startLoading, because the coroutine's main-thread block calls loadUrl
        // on it.
        webView = TWXWebView(activity!!, twxWebViewListener, "AllalinContentRepository")
        webView!!.setWebViewCallback(this)
        webView!!.setCustomViewListener(getActivity() as TWXWebView.CustomViewListener?)
        startLoading()

    }

    private fun startLoading() {
        // The database read and template file writes run on the IO dispatcher; only loadUrl or the
        // error report switches to Main.
        CoroutineScope(Dispatchers.IO).launch {
            contentItem = TWXDatabaseHelper.getDatabase(context)!!.itemDao()!!.getById(contentItem!!.id)

            // Rendered before the URL is chosen, so a packaged item's local index.html is already
            // written when it is loaded.
            createTemplate(context)

            val validationError = contentItem!!.validationErrors(activityContext!!)

            // PDF items are opened by the navigator and the activity is finished, so nothing is
            // loaded here.
            if (contentItem!!.contentType == "pdf") {
                TWXNavigator.navigateToContentItem(contentItem, collection, project!!, 0, activityContext as Activity)
                (activityContext as Activity).finish()
                return@launch
            }

            contentUrl = contentItem!!.contentUrlString
            if (contentItem!!.isPackaged) {
                contentUrl = contentItem!!.localURL(activityContext)
            }

            // Only the page whose item matches the shared currentContentItem loads now; other
            // pages wait for onLoad.
            if (contentItem?.id == currentContentItem?.id) {
                withContext(Dispatchers.Main) {
                    if (validationError == null) {
                        if (contentUrl != null) {
                            if (contentUrl!!.startsWith("http") || contentUrl!!.startsWith("https")) {
                                webView!!.loadUrl(contentUrl!!)
                            } else {
                                webView!!.loadUrl("file://$contentUrl")
                            }
                        }
                    } else {
                        onContentItemError(validationError)
                    }
                }
            }
        }
    }

    /**
     * Returns without writing when the item is null or index.json or the template file is missing;
     * read, parse and write failures are logged and swallowed.
     */
    fun createTemplate(context: Context?)
    {
        if(contentItem == null)
            return

        // Read data json
        val indexJson = contentItem!!.localFolderPath("index.json", context!!)

        val templatesPath = TWXFileKit.templatesPath(context)
        // The template is picked by the item's contentTemplate, so "article" reads
        // templatesPath/article.html.
        val templateFile = File("$templatesPath/${contentItem!!.contentTemplate}.html")

        if(!TWXFileKit.fileExists(indexJson) || !TWXFileKit.fileExists(templateFile.toString()))
            return

        val indexHtml = contentItem!!.localFolderPath("index.html", context)

        try {
            val data = TWXFileKit.readJsonObjectFromFile(indexJson)

            val keys = data.keys()
            // Opening the stream truncates any existing index.html before rendering starts.
            val writer = OutputStreamWriter(FileOutputStream(File(indexHtml)))

            val replaceTextLibrary = HashMap<String, Any>()

            while (keys.hasNext()) {
                val key = keys.next()
                val value = data.get(key)
                // Only string values become template variables; numbers, objects and arrays are
                // skipped.
                if(value is String)
                    replaceTextLibrary[key] = value

                // default cover image
                if(key.equals("image_urls", true))
                {
                    val coverImages = data.getJSONArray("image_urls")
                    // For ["a.jpg","b.jpg"], cover_image_url becomes "a.jpg"; an empty array sets
                    // nothing.
                    if(coverImages.length() > 0)
                        replaceTextLibrary["cover_image_url"] = coverImages.getString(0)
                }
            }
            replaceTextLibrary["article_url"] = contentItem!!.articleUrl
            // These putAll calls run last, so same-named keys from index.json are overwritten by
            // the item's image and text libraries.
            replaceTextLibrary.putAll(contentItem!!.getImageLibrary()!!)
            replaceTextLibrary.putAll(contentItem!!.getTextLibrary()!!)

            val mustache = DefaultMustacheFactory().compile(FileReader(templateFile), contentItem!!.name)

            mustache.execute(writer, replaceTextLibrary)

            writer.flush()
            writer.close()
        } catch (e: FileNotFoundException) {
            TWXLogger.error(e)
        } catch (e: JSONException) {
            TWXLogger.error(e)
        } catch (e: IOException) {
            TWXLogger.error(e)
        }
    }

    override fun onLoad() {
        super.onLoad()

        if (webView != null) {
            // A contains check, so a loaded URL with an appended query or fragment still counts as
            // already showing contentUrl.
            if (webView!!.url != null && webView!!.url!!.contains(contentUrl!!)) {
                changeToCorrectNavigation()
                return
            } else {
                if (contentUrl != null && (contentUrl!!.startsWith("http") || contentUrl!!.startsWith("https"))) {
                    webView!!.loadUrl(contentUrl!!)
                    changeToCorrectNavigation()
                    return
                } else {
                    webView!!.loadUrl("file://$contentUrl")
                }
            }
        }
        changeToCorrectNavigation()
    }

    private fun changeToCorrectNavigation() {
        // Navigation tools are shown only when this page is the visible one in the pager.
        if (detailViewPager!!.isFragmentVisible(this)) {
            onDetailPageShowNavigationTools()
        }
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onUnload() {
        super.onUnload()
        // The web view object is kept, so onLoad can load into it again.
        webView?.unloadWebview()
    }

    override fun onStartLoading() {

    }

    /**
     * Called when the page finishes loading; replaces the layout's content with the web view.
     */
    override fun onFinishedLoading() {
        if (webView == null) {
            return
        }

        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        val actionBarHeight = TWXDeviceKit.getActionBarHeight(activityContext!!)
        // A top margin of the action bar height keeps the page from sitting beneath the bar.
        TWXPixelKit.setScaledMargins(layoutParams, 0f, actionBarHeight, 0f, 0f, activityContext!!)

        mainLayout!!.removeAllViews()

        // Android allows a view only one parent, so it is detached from any earlier parent before
        // addView.
        if (webView!!.parent != null) {
            try {
                (webView!!.parent as ViewGroup).removeView(webView)
            } catch (e: Exception) {
            }

        }

        mainLayout!!.addView(webView, layoutParams)
    }

    override fun onError(error: String?) {
        TWXLogger.error(error)
    }

    override fun onReceivedTitle(title: String?) {

    }

    /*
     Load URL interception
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        // Validate if URL is valid
        if (Uri.parse(url!!.trim { it <= ' ' }).scheme != null && TWXUrlNavigator.Companion.isAnInternalLink(url)) {
            // Internal file links return false so the web view loads them itself; other internal
            // links keep the caller's extern flag.
            return if (url.startsWith("file")) {
                false
            } else doLoadUrl(view, url, extern)
        }

        // Any other URL is routed with extern set to false.
        return doLoadUrl(view, url, false)
    }

    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        // Starts empty so the error message has a value if a failure comes before url is assigned.
        var url: String? = ""
        try {
            //Get the tapped <a href="http://example.com">
            val href = view!!.handler.obtainMessage()
            // Fills the message's data with the URL of the focused link; the hit test result is
            // the fallback.
            view.requestFocusNodeHref(href)
            url = href.data.getString("url")

            if (url != null) {
                doLoadUrl(webView, url, true)
            } else {
                url = view.hitTestResult.extra
                doLoadUrl(webView, url, true)
            }

        } catch (e: Exception) {
            val msg = context!!.resources.getString(R.string.error_could_not_open, url)
            TWXLogger.error(msg, e)
            TWXAlerter.showError(msg, context)
        }

        // Always false, so no new window is created; the link is routed through doLoadUrl instead.
        return false
    }

    /**
     * Checks run in order and the first match wins; true means handled here, false lets the web
     * view load the URL.
     */
    private fun doLoadUrl(view: WebView?, url: String?, extern: Boolean): Boolean {
        val uri = Uri.parse(url)
        if (extern) {
            // External requests are first offered to TWXUrlNavigator and stop here when it reports
            // them handled.
            if (TWXUrlNavigator.Companion.onLoadUrlOnLoadUri(url, project!!, collection!!, contentItem!!, pageNumber, activity!!, null))
                return true
        }

        if (uri.scheme != null && uri.scheme.equals("tp-entitlements-get-token", ignoreCase = true)) {
            TWXJavaScriptKit.runGetEntitlementToken(uri, view!!, project!!.entitlementToken)
            return true
        }

        if (uri.scheme != null && uri.scheme.equals("tp-device-info", ignoreCase = true)) {
            val uuid = TWXDeviceKit.getUUID(activityContext!!)
            val appVersion = TWXReaderSettings.appVersion(activityContext!!)
            val appBundle = TWXReaderSettings.appIdentifier(activityContext!!)
            TWXJavaScriptKit.runGetDeviceInfo(uri, webView!!, uuid!!, appVersion, appBundle, project!!.entitlementToken)
            return true
        }

        if (url!!.lowercase(Locale.getDefault()).endsWith(".pdf")) {
            TWXPdfUtil.handlePdf(activity!!, this, url, 0)
            return true
        }


        if (uri.scheme != null && uri.scheme.equals("tp-article-top", ignoreCase = true)) {
            view!!.scrollTo(0, 0)
            return true
        }

        if (uri.scheme != null && uri.scheme.equals("tp-article-bottom", ignoreCase = true)) {
            // Scrolls to the content height, the bottom of the page.
            view!!.scrollTo(0, view.contentHeight)
            return true
        }

        // Plain http links with no tp-open marker return false, so the web view follows them in
        // place.
        if (uri.scheme != null && (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))) {
            if (uri.toString().endsWith(".pdf")) {
                TWXNavigator.navigateToExternalPdfController(project, uri.toString().replace(" ", "%20"), collection, contentItem, activityContext!!)
            } else if (uri.toString().contains("tp-open-in-device-browser=1")) {
                TWXNavigator.navigateToBrowser(uri.toString(), activityContext!!)
            } else if (uri.toString().contains("tp-open-in-web-browser=1")) {
                TWXUrlNavigator.Companion.onLoadUrlOnLoadUri(url, project!!,
                    collection!!, contentItem!!, pageNumber, activity!!, null)
            } else {
                return false
            }
            return true
        }

        // URLs matching none of the checks go to onLoadURL, whose result is returned.
        return onLoadURL(url)
    }

    override fun onBackPressed(): Boolean {
        // Returns false, so a back press is never consumed by this page.
        return false
    }

    override fun onCloseWindow() {

    }

    companion object {
        /**
         * One value for all instances; each newInstance call overwrites it, so the last-created
         * page's item is the one startLoading loads.
         */
        var currentContentItem: TWXContentItem? = null

        @JvmStatic
        fun newInstance(position: Int, project: TWXProject?, collection: TWXCollection?,
                        currentContentItem: TWXContentItem?, style: TWXCollectionStyle?,
                        contentItemId: String?, initialPageNumber: Int): TWXDetailPageWebviewer {
            val fragment = TWXDetailPageWebviewer()
            val args = Bundle()
            // If filling the bundle throws, the exception is swallowed and the fragment is
            // returned without arguments.
            try {
                args.putParcelable("project", project)
                args.putParcelable("collection", collection)
                args.putParcelable("style", style)
                args.putString("contentItemId", contentItemId)
                args.putInt("position", position)
                args.putInt("page_number", initialPageNumber)
                fragment.arguments = args
            } catch (e: Exception) {
            }

            // Set whether or not the arguments were stored.
            TWXDetailPageWebviewer.currentContentItem = currentContentItem
            return fragment
        }
    }
}
