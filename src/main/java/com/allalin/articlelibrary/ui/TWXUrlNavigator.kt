package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * Follows a link tapped in content. Links:
 * - mailto: the e-mail sheet; tel:, callto: the dialer;
 * - tp-navigate-up: closes the screen; tp-back: the page or item before in the history;
 * - tp-next-page:, tp-previous-page:, tp-first-page:, tp-last-page:, tp-page:N (1-based): a page of this item;
 * - tp-article:ID[?page=N] an item, tp-collection:ID a collection of the project;
 * - http(s): a PDF in the external PDF screen; with tp-open-in-device-browser=1 the device browser;
 *   in a web view (webView given) the view loads it itself; else the in-app browser;
 * - internal links (file:, about:, data:, javascript:, blob:) and other tp- links (answered by the
 *   pages) are not handled here; any other scheme goes to the app that takes it.
 * start() returns true when the link was handled.
 */
class TWXUrlNavigator(
    private val url: String,
    private val activity: Activity,
    private val project: TWXProject,
    private val collection: TWXCollection? = null,
    private val contentItem: TWXContentItem? = null,
    private val webView: TWXWebView? = null,
    private val viewPagerPosition: Int? = null,
    private val currentPageNumber: Int? = null,
    private val lastPageNumber: Int? = null
) {

    /** Receives links to another item of the same collection or to a page of the same item. */
    interface TpCollectionCallback {
        fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int)
        fun onUrlLoadIsSameContentItem(pageNumber: Int)
    }

    private var callback: TpCollectionCallback? = null

    fun start(callback: TpCollectionCallback? = null): Boolean {
        this.callback = callback
        val uri = Uri.parse(url.trim())
        val scheme = uri.scheme?.lowercase() ?: return false
        val value = uri.schemeSpecificPart?.trim('/')?.substringBefore('?') ?: ""
        val page = currentPageNumber ?: 0
        try {
            when (scheme) {
                "mailto" -> TWXNavigator.navigateToEmailSheet(uri, activity)
                "tel", "callto" -> TWXNavigator.navigateToCall(activity, url)
                "tp-navigate-up" -> activity.finish()
                "tp-back" -> goBack()
                "tp-next-page" -> goToPage(page + 1)
                "tp-previous-page" -> goToPage(page - 1)
                "tp-first-page" -> goToPage(0)
                "tp-last-page" -> goToPage(lastPageNumber ?: page)
                "tp-page" -> goToPage((value.toIntOrNull() ?: return false) - 1)
                "tp-article" -> openItem(value, (Regex("[?&]page=(\\d+)").find(url)?.groupValues?.get(1)?.toInt() ?: 1) - 1)
                "tp-collection" -> openCollection(value)
                "http", "https" -> return openWebLink(uri)
                else -> {
                    if (isAnInternalLink(url) || scheme.startsWith("tp-")) return false
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        } catch (e: ActivityNotFoundException) {
            TWXLogger.error("No app opens $url", e)
        }
        return true
    }

    private fun openWebLink(uri: Uri): Boolean {
        val link = uri.toString()
        when {
            uri.path?.lowercase()?.endsWith(".pdf") == true ->
                TWXNavigator.navigateToExternalPdfController(project, link.replace(" ", "%20"), collection, contentItem, activity)
            link.contains("tp-open-in-device-browser=1") -> TWXNavigator.navigateToBrowser(link, activity)
            webView != null && !link.contains("tp-open-in-web-browser=1") -> return false
            else -> {
                val intent = Intent(activity, TWXWebBrowserViewController::class.java)
                intent.putExtra("url", link)
                intent.putExtra("project", project)
                collection?.let { intent.putExtra("collection", it) }
                contentItem?.let { intent.putExtra("contentItem", it) }
                intent.putExtra("page_number", currentPageNumber ?: 0)
                activity.startActivity(intent)
            }
        }
        return true
    }

    private fun goToPage(pageNumber: Int) {
        if (pageNumber < 0 || (lastPageNumber != null && pageNumber > lastPageNumber)) return
        callback?.onUrlLoadIsSameContentItem(pageNumber)
    }

    private fun goBack() {
        val entry = synchronized(history) {
            if (history.size < 2) return
            history.removeAt(history.size - 1)
            history[history.size - 1]
        }
        if (entry.first == contentItem?.id) goToPage(entry.second) else if (entry.first != null) openItem(entry.first!!, entry.second)
    }

    /** Same item: a page; same collection: the callback or the pager (of a detail collection); else the item's own screen. */
    private fun openItem(itemId: String, pageNumber: Int) {
        if (itemId == contentItem?.id) {
            goToPage(pageNumber)
            return
        }
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXContentItem> {
            private var itemCollection: TWXCollection? = null

            override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                val item = database.itemDao()?.getById(itemId) ?: return null
                itemCollection = database.collectionsDao()?.find(item.collectionId)
                return item
            }

            override fun onResult(result: Any?) {
                val item = result as TWXContentItem?
                if (item == null) {
                    TWXLogger.error("No content item $itemId")
                    return
                }
                val pager = (activity as? TWXDetailCollectionActivity)?.itemsPager
                when {
                    collection != null && item.collectionId == collection.id && callback != null ->
                        callback!!.onUrlLoadIsSameCollection(item, pageNumber)
                    collection != null && item.collectionId == collection.id && pager != null && collection.openCollectionAs == "detail" ->
                        pager.goToItem(item.id, pageNumber, true)
                    else -> TWXNavigator.navigateToContentItem(item, itemCollection ?: collection, project, pageNumber, activity)
                }
            }
        })
    }

    private fun openCollection(collectionId: String) {
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXCollection> {
            override fun executeQuery(database: TWXDatabase): TWXCollection? = database.collectionsDao()?.find(collectionId)

            override fun onResult(result: Any?) {
                TWXNavigator.navigateToViewControllerForCollection(result as TWXCollection?, null, project, activity, true, 0)
            }
        })
    }

    companion object {
        private const val HISTORY_SIZE = 100
        private val history = ArrayList<Pair<String?, Int>>()

        /** Links that stay in the web view that shows them. */
        @JvmStatic
        fun isAnInternalLink(url: String): Boolean =
            Uri.parse(url.trim()).scheme?.lowercase() in setOf("file", "about", "data", "javascript", "blob")

        /** Follows a link from a page of contentItem; true when it was handled. */
        @JvmStatic
        fun onLoadUrlOnLoadUri(url: String?, project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem,
                               pageNumber: Int, activity: Activity, callback: TpCollectionCallback?): Boolean {
            if (url == null) return false
            return TWXUrlNavigator(url, activity, project, collection, contentItem, null, null, pageNumber).start(callback)
        }

        /** Records a page change (uri says which: next or previous page) for tp-back links. */
        @JvmStatic
        fun onSaveHistoryBack(uri: Uri, contentItem: TWXContentItem?, pageNumber: Int) {
            synchronized(history) {
                history.add(Pair(contentItem?.id, pageNumber))
                if (history.size > HISTORY_SIZE) history.removeAt(0)
            }
        }
    }
}
