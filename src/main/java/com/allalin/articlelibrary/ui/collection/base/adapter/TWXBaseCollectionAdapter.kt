/*
 * Adapts a list of content items with their relations into a RecyclerView of styled cells,
 * choosing a plain, web or embedded-web view holder per item from the style that a subclass
 * supplies. Subclasses feed raw lists through processContentItems, which stores a "price" entry in
 * each item's text library, first for free items and then from the purchase repository, and then
 * calls preparingContentItemsAreDone. After that they pass the prepared list to setItems, which
 * issues fine-grained change notifications. The adapter also acts as the web view callback for its
 * web holders and routes their link clicks and pop-up windows through onLoadOverrideWebviewUrl.
 */
package com.allalin.articlelibrary.ui.collection.base.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.viewholders.TWXErrorViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleEmbeddedBrowseViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleWebViewHolder
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.util.Objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class TWXBaseCollectionAdapter protected constructor(
    protected val tag: String,
    val project: TWXProject,
    protected val context: Context,
    protected var listener: CollectionAdapterListener,
    private val twxWebViewListener: TWXWebViewListener
) : RecyclerView.Adapter<TWXBaseViewHolder<*>>(), TWXWebView.TWXCallbackWebView {
    /**
     * The three constraint sets are cloned once from layouts here and handed to each style view
     * holder that onCreateViewHolder creates.
     */
    private val centerSet: ConstraintSet
    private val noCenterSet: ConstraintSet
    private val centerButCenterInvisible: ConstraintSet

    /**
     * Set by subclasses, and must be non-null before an embedded-webviewer row is created, because
     * onCreateViewHolder dereferences it with !!.
     */
    var collection: TWXCollection? = null
        protected set
    /**
     * Current rows; null means nothing is loaded yet, and getItemCount then reports 0.
     */
    protected var contentItems: List<TWXContentItemWithRelation>? = null
    protected var fonts: List<TWXCustomFont>? = null
    /**
     * Only passed on to embedded web view holders.
     */
    protected var backgroundColor: Int = 0
    protected var recyclerView: RecyclerView? = null

    interface CollectionAdapterListener {
        fun onContentItemClicked(item: TWXContentItem?)
        fun onContentItemLongClicked(item: TWXContentItem)
        fun onContentItemDownloadIconClicked(item: TWXContentItem)
        fun reloadRecyclerView()
        fun onNewSize(count: Int, listLoaded: Boolean, tag: String?)
    }

    /**
     * The cloning reads layout resources, so it needs a valid context at construction time.
     */
    init {
        centerSet = ConstraintSet()
        centerSet.clone(context, R.layout.layout_new_cell_style_with_center)

        noCenterSet = ConstraintSet()
        noCenterSet.clone(context, R.layout.layout_new_cell_style_without_center)

        centerButCenterInvisible = ConstraintSet()
        centerButCenterInvisible.clone(context, R.layout.layout_new_cell_style_with_center_but_no_textviews_in_it)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        return if (contentItems == null) 0 else contentItems!!.size
    }

    /**
     * Rebinds every visible row without item-level animations, unlike setItems.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * Returns -1 for a null item, for a style that is not a TWXItemStyle, or for any exception
     * such as an out-of-range position. onCreateViewHolder turns -1 into an error cell.
     */
    override fun getItemViewType(position: Int): Int {
        try {
            val itemWithRelation = contentItems!![position]
            val baseStyle: TWXIStyle? = getStyle(itemWithRelation)

            if (itemWithRelation.item == null) {
                return -1
            }

            if (baseStyle is TWXItemStyle) {
                // Web content types fall back to the normal cell when the subclass disallows web
                // content; for example, "WebViewer" with allowWebContent() false gives type 4.
                return if (itemWithRelation.item!!.contentType.equals("webviewer", ignoreCase = true) && allowWebContent()) {
                    TWX_BASE_COLLECTION_ITEM_STYLE_WEBVIEWER
                } else if (itemWithRelation.item!!.contentType.equals("embedded-webviewer", ignoreCase = true) && allowWebContent()) {
                    TWX_BASE_COLLECTION_ITEM_STYLE_COLLECTION_WEBVIEWER
                } else {
                    TWX_BASE_COLLECTION_ITEM_STYLE_NORMAL
                }
            }
        } catch (ignored: Exception) {
        }

        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TWXBaseViewHolder<*> {
        // This bare RelativeLayout filling the parent is used only by the error holder; the style
        // holders build their own views.
        val v = RelativeLayout(context)
        val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
        v.layoutParams = lp

        return when (viewType) {
            TWX_BASE_COLLECTION_ITEM_STYLE_NORMAL -> TWXItemStyleViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, project)
            TWX_BASE_COLLECTION_ITEM_STYLE_WEBVIEWER -> TWXItemStyleWebViewHolder(
                context, listener, centerSet, noCenterSet, centerButCenterInvisible, this,
                project, twxWebViewListener
            )
            TWX_BASE_COLLECTION_ITEM_STYLE_COLLECTION_WEBVIEWER -> TWXItemStyleEmbeddedBrowseViewHolder(
                context, listener, centerSet, noCenterSet, centerButCenterInvisible, this,
                project, collection!!, backgroundColor,
                twxWebViewListener
            )
            else -> TWXErrorViewHolder(v, context)
        }
    }

    /**
     * Only TWXItemStyleViewHolder instances are bound here. The cast to TWXItemStyle throws for
     * other style types, and that exception is caught below.
     */
    override fun onBindViewHolder(holder: TWXBaseViewHolder<*>, position: Int) {
        try {
            val itemWithRelation = contentItems!![position]
            var showDebugInfo = false
            if (context is TWXBaseCollectionActivity) {
                showDebugInfo = context.isShowDebugInfo
            }

            val style = getStyle(itemWithRelation)

            if (holder is TWXItemStyleViewHolder) {
                holder.onBind(itemWithRelation.item, style as TWXItemStyle, fonts, showDebugInfo)
            }

        } catch (e: Exception) {
            // In debug mode the message is also shown on screen when the host is a collection
            // activity; it is always logged.
            if (TWXDebugKit.isDebugMode()) {
                if (context is TWXBaseCollectionActivity) {
                    context.displayError(e.message)
                }
            }
            TWXLogger.error(e)
        }
    }

    /**
     * Lets the style holder release what it holds while the row is off screen.
     */
    override fun onViewDetachedFromWindow(holder: TWXBaseViewHolder<*>) {
        if (holder is TWXItemStyleViewHolder) {
            holder.onUnbind()
        }
    }

    /**
     * The loading, title, error and close-window callbacks are deliberately no-ops for collection
     * cells.
     */
    override fun onStartLoading() {
    }

    override fun onFinishedLoading() {
    }

    override fun onReceivedTitle(title: String?) {
    }

    override fun onError(error: String?) {
    }

    override fun onCloseWindow() {
    }

    /**
     * Returns true when the URL was consumed here, so the web view must not load it. Null or
     * scheme-less URLs return false, and the web view loads them normally. Facebook schemes start
     * an external activity and still return false. When shouldOpenExternally is true, internal
     * links skip the in-place load and go to TWXUrlNavigator instead.
     */
    private fun onLoadOverrideWebviewUrl(url: String?, webView: WebView?, shouldOpenExternally: Boolean): Boolean {
        if (url == null) {
            return false
        }

        val uri = Uri.parse(url)

        if (uri.scheme == null) {
            return false
        }

        try {
            if ((uri.scheme != null) && (uri.scheme.equals("fb", ignoreCase = true) || uri.scheme.equals("facebook", ignoreCase = true))) {
                // Facebook links are handed to an external app
                val i = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(i)
                return false
            } else if ((uri.scheme != null) && uri.scheme.equals("tp-device-info", ignoreCase = true)) {
                // Device info is returned to the page through JavaScript, together with the
                // project's entitlement token.
                val uuid = TWXDeviceKit.getUUID(context)
                val appVersion = TWXReaderSettings.appVersion(context)
                val appIdentifier = TWXReaderSettings.appIdentifier(context)

                TWXJavaScriptKit.runGetDeviceInfo(uri, webView!!, uuid!!, appVersion, appIdentifier, project.entitlementToken)
                return true
            }
        } catch (e: Exception) {
            // A failure here is only logged; the URL then continues through the checks below.
            TWXLogger.error(e.toString())
        }

        // Internal links load in the same web view, and cookies are flushed so the session
        // survives.
        if (!shouldOpenExternally && TWXUrlNavigator.isAnInternalLink(url)) {
            webView!!.loadUrl(url)
            CookieManager.getInstance().flush()
            return true
        } else if ((uri.scheme != null) && uri.scheme.equals("tp-entitlements-get-token", ignoreCase = true)) {
            TWXJavaScriptKit.runGetEntitlementToken(uri, webView!!, project.entitlementToken)
        } else if (uri.scheme.equals("tp-device-info", ignoreCase = true)) {
            val uuid = TWXDeviceKit.getUUID(context)
            val appVersion = TWXReaderSettings.appVersion(context)
            val appIdentifier = TWXReaderSettings.appIdentifier(context)
            TWXJavaScriptKit.runGetDeviceInfo(uri, webView!!, uuid!!, appVersion, appIdentifier, project.entitlementToken)
        } else {
            // Any other url is handled by a TWXUrlNavigator
            return TWXUrlNavigator(url, context as Activity, project, collection, null, webView as? TWXWebView).start()
        }
        return true
    }

    /**
     * The extern flag is ignored; links from the cell's own web view are always allowed to load in
     * place.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        return onLoadOverrideWebviewUrl(url, view, false)
    }

    /**
     * Pop-up requests get a fresh WebView that is never shown. Its only job is to catch the first
     * URL the pop-up starts loading and route it with shouldOpenExternally set to true.
     */
    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        val newWebView = WebView(context)

        newWebView.webViewClient = object : WebViewClient() {
            // Guards against later navigations and redirects inside the pop-up being routed again.
            var hasLoaded = false
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (hasLoaded) {
                    return
                }

                hasLoaded = true
                TWXLogger.info("Loading popup view: $url")
                onLoadOverrideWebviewUrl(url, view, true)
                super.onPageStarted(view, url, favicon)
            }
        }

        // This follows the WebView window-creation protocol: the new view is placed in the
        // transport carried by the message, and then the message is sent back.
        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Replaces the list and sends per-position notifications instead of a full refresh. For
     * example, with 5 old items and 3 new ones, removals 4 and 3 are sent first, then positions
     * 2..0 are compared. With 2 old and 4 new, positions 3 and 2 are reported as inserted and 1
     * and 0 are compared.
     */
    protected fun setItems(newList: List<TWXContentItemWithRelation>) {
        val oldList = contentItems
        contentItems = newList

        if ((oldList != null) && oldList.size > newList.size) {
            for (i in (oldList.size - 1) downTo newList.size) {
                notifyItemRemoved(i)
            }
        }

        // The loop walks backwards so that removeAt(i) shifts only positions that have already
        // been visited.
        for (i in (newList.size - 1) downTo 0) {
            var oldItem: TWXContentItemWithRelation? = null

            if ((oldList != null) && i < oldList.size) {
                oldItem = oldList[i]
            }

            val newItem = newList[i]

            if (oldItem == null) {
                notifyItemInserted(i)
            } else {
                val style = getStyle(newItem)

                // A new item with no style is dropped from the list itself. This requires newList
                // to be a mutable ArrayList, and because contentItems is the same list, it shrinks
                // too.
                if (style == null) {
                    (newList as ArrayList).removeAt(i)
                    notifyItemRemoved(i)
                } else if (newItem.item!! != oldItem.item) {
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * A null style means the item must not be shown; setItems removes it.
     */
    protected abstract fun getStyle(contentItem: TWXContentItemWithRelation): TWXIStyle?

    protected abstract fun allowWebContent(): Boolean

    /**
     * Items that need no store lookup get an empty price immediately. The remaining product ids
     * are requested in one batch, and the callback fills in prices for items still lacking the
     * key. Completion is always reported on the main dispatcher, whether or not a lookup happened.
     * A null input does nothing and never calls preparingContentItemsAreDone.
     */
    protected fun processContentItems(newContentItems: List<TWXContentItemWithRelation>?) {
        if (newContentItems == null) {
            return
        }

        val productIdentifiers = ArrayList<String>()
        // We have to prepare all of the content items by getting the prices of all products
        for (contentItemRemoveItem in newContentItems) {
            // A collection link is priced by its first collection. With an empty collection list
            // it gets no price here, and the callback falls back to the item's own product
            // identifier.
            if (contentItemRemoveItem.item!!.contentType == "collection-link") {
                // Objects.requireNonNull throws if the collections list is null, so every
                // collection link must carry one.
                if (!Objects.requireNonNull(contentItemRemoveItem.collections).isEmpty()) {

                    val collection = contentItemRemoveItem.collections!![0]
                    val productId = collection.productIdentifier
                    val isFree = collection.isFree

                    // isFree is unboxed with !!, so a paid-or-free flag must be present whenever a
                    // product id is set.
                    if (productId != null && !isFree!!) {
                        productIdentifiers.add(productId)
                    } else {
                        (contentItemRemoveItem.item!!.textLibrary as HashMap<String, String?>)["price"] = ""
                    }
                }
            } else if (contentItemRemoveItem.item!!.productIdentifier != null && !contentItemRemoveItem.item!!.isFree) {
                productIdentifiers.add(contentItemRemoveItem.item!!.productIdentifier!!)
            } else {
                (contentItemRemoveItem.item!!.textLibrary as HashMap<String, String?>)["price"] = ""
            }
        }

        if (productIdentifiers.size <= 0) {
            CoroutineScope(Dispatchers.Main).launch {
                preparingContentItemsAreDone(newContentItems)
            }
        } else {
            // Get all prices and set them on their content items
            CoroutineScope(Dispatchers.Main).launch {
                val repository = TWXPurchaseRepository()
                repository.getPrices(context as Activity, productIdentifiers,
                    object : TWXCallbackWithResult<List<SkuDetails?>?> {
                        override fun callback(skuDetailList: List<SkuDetails?>?) {
                            if (skuDetailList != null) {
                                for (contentItemRemoveItem in newContentItems) {
                                    // Items already given "" in the first pass keep it; only the
                                    // paid items receive a store price.
                                    if (!contentItemRemoveItem.item!!.textLibrary!!.containsKey("price")) {
                                        var productIdentifier = contentItemRemoveItem.item!!.productIdentifier

                                        if (contentItemRemoveItem.item!!.contentType == "collection-link") {
                                            if (!Objects.requireNonNull(contentItemRemoveItem.collections).isEmpty()) {
                                                productIdentifier = contentItemRemoveItem.collections!![0].productIdentifier
                                            }
                                        }

                                        // For example, with paid items "p1" and "p2" and a store
                                        // result containing only "p1", the first item gets the
                                        // store's formatted price and the second the literal
                                        // "{price}".
                                        var found = false
                                        for (skuDetails in skuDetailList) {
                                            if (skuDetails?.sku == productIdentifier) {
                                                (contentItemRemoveItem.item!!.textLibrary as HashMap<String, String?>)["price"] = skuDetails?.price
                                                found = true
                                                break
                                            }
                                        }

                                        if (!found) {
                                            (contentItemRemoveItem.item!!.textLibrary as HashMap<String, String?>)["price"] = "{price}"
                                        }
                                    }
                                }
                            } else {
                                // A null result means the prices could not be loaded. Paid items
                                // then show "{price}" in reviewer mode and an empty price
                                // otherwise.
                                for (contentItemRemoveItem in newContentItems) {
                                    if (!contentItemRemoveItem.item!!.textLibrary!!.containsKey("price")) {
                                        // Default
                                        (contentItemRemoveItem.item!!.textLibrary as HashMap<String, String?>)["price"] = (
                                                if (TWXReaderSettings.isReviewerMode()) "{price}" else "")
                                    }
                                }
                            }

                            // The callback may arrive off the main thread, so completion is posted
                            // back to Main.
                            CoroutineScope(Dispatchers.Main).launch {
                                preparingContentItemsAreDone(newContentItems)
                            }
                        }
                    })
            }
        }
    }

    /**
     * Called when all products and their prices have been requested and saved to the content items
     * Reload views in this function
     */
    protected abstract fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>)

    companion object {
        // View type ids. Any other value, including -1 from getItemViewType, produces an error
        // holder.
        private const val TWX_BASE_COLLECTION_ITEM_STYLE_NORMAL = 4
        private const val TWX_BASE_COLLECTION_ITEM_STYLE_WEBVIEWER = 5
        private const val TWX_BASE_COLLECTION_ITEM_STYLE_COLLECTION_WEBVIEWER = 6
    }
}
