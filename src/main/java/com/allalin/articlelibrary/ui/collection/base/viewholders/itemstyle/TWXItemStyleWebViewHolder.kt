/*
 * Adds a TWXWebView that fills the cell to the base holder, inserted as its first child, with
 * scrolling off and a transparent background. After the base class binds the layers, onBindPost
 * loads the item's contentData url, but only when it differs from the last loaded one; a null or
 * empty url loads about:blank.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.webview.TWXWebView

/** A "webviewer" cell: the item's web page (its content data URL) live under the style's layers. */
open class TWXItemStyleWebViewHolder(
    context: Context?,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    callbackWebView: TWXWebView.TWXCallbackWebView?,
    project: TWXProject,
    twxWebViewListener: TWXWebViewListener
) : TWXItemStyleViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, project) {

    private val webView: TWXWebView = TWXWebView(context!!, twxWebViewListener, "AllalinContentRepository")
    /**
     * The url last handed to the web view; it lets rebinding the same item skip a reload.
     */
    private var loadedUrl: String? = null

    init {
        webView.id = View.generateViewId()
        webView.setWebViewCallback(callbackWebView)
        // The context is used as the custom-view listener only when it implements the interface;
        // otherwise null is passed.
        webView.setCustomViewListener(context as? TWXWebView.CustomViewListener)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.setAllowScroll(false)
        // At index 0 the web view sits before the children that are already in the cell.
        baseView.addView(
            webView, 0,
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        )
    }

    override fun onBindPost(
        item: TWXContentItem?,
        itemStyle: TWXItemStyle?,
        set: ConstraintSet,
        isSameStyle: Boolean,
        textLayers: List<TWXTextLayer>?,
        imageLayers: List<TWXImageLayer>?,
        lineLayers: List<TWXLineLayer>?,
        statusLayers: List<TWXTextLayer>?,
        texts: Map<String, String>?,
        fonts: List<TWXCustomFont>?,
        showDebugInfo: Boolean
    ) {
        // The base class binds the layers first; onBind applies the set after this method returns.
        super.onBindPost(item, itemStyle, set, isSameStyle, textLayers, imageLayers, lineLayers, statusLayers, texts, fonts, showDebugInfo)
        val url = item?.contentData
        // For example, rebinding an item with the same url does nothing, while moving from a url
        // to null loads about:blank.
        if (url != loadedUrl) {
            loadedUrl = url
            // Loading about:blank clears the previous page, so a recycled cell without content
            // does not keep showing it.
            if (url.isNullOrEmpty()) webView.loadUrl("about:blank") else webView.loadUrl(url)
        }
    }
}
