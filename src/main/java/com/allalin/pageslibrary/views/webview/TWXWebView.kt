/*
 * Sets up a WebView for article content and routes its events. The WebViewClient and
 * WebChromeClient made in init forward page start, page finish, main-frame errors, titles, new and
 * closed windows, and links to the TWXCallbackWebView, while HTML5 full-screen video goes to the
 * CustomViewListener. Both listeners are plain fields read on each event, so they can be set or
 * swapped after construction. With neither set, links load in place, new windows are refused and
 * full-screen video ends at once. setAllowScroll turns scrolling off by dropping over-scroll
 * requests.
 */
package com.allalin.pageslibrary.views.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/**
 * WebView for articles and web cells: JavaScript and file access on, the listener exposed to the
 * pages under jsInterfaceName, loading events and links handed to a TWXCallbackWebView.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface", "ViewConstructor")
class TWXWebView(context: Context, listener: TWXWebViewListener, jsInterfaceName: String) : WebView(context) {

    /** Loading events and link decisions of the web view. */
    interface TWXCallbackWebView {
        fun onStartLoading()
        fun onFinishedLoading()
        fun onReceivedTitle(title: String?)
        fun onError(error: String?)
        fun onCloseWindow()
        /** extern: the link leaves the current page's site. True: handled, do not load. */
        fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean
        fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean
    }

    /** Shows and hides the full-screen view of HTML5 video. */
    interface CustomViewListener {
        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView)
        fun onHideCustomView(webView: WebView)
    }

    private var callback: TWXCallbackWebView? = null
    private var customViewListener: CustomViewListener? = null
    private var allowScroll = true

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        @Suppress("DEPRECATION")
        settings.allowFileAccessFromFileURLs = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Every page loaded here, local or remote, can call the listener's @JavascriptInterface
        // methods under jsInterfaceName.
        addJavascriptInterface(listener, jsInterfaceName)
        webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the link itself, which is also the answer when
            // no callback is set.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                return callback?.shouldOverrideUrlLoading(view, url, isExtern(view.url, request.url)) ?: false
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                callback?.onStartLoading()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                callback?.onFinishedLoading()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures reach onError; a failing image or script inside the
                // page is not reported.
                if (request.isForMainFrame) callback?.onError(error.description?.toString())
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                callback?.onReceivedTitle(title)
            }

            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean =
                callback?.onCreateWindow(view, resultMsg) ?: false

            override fun onCloseWindow(window: WebView) {
                callback?.onCloseWindow()
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // With no listener, the callback is told at once that the view is hidden, so the
                // page leaves its full-screen state instead of waiting.
                customViewListener?.onShowCustomView(view, callback, this@TWXWebView) ?: callback.onCustomViewHidden()
            }

            override fun onHideCustomView() {
                customViewListener?.onHideCustomView(this@TWXWebView)
            }
        }
    }

    private fun isExtern(current: String?, target: Uri): Boolean {
        if (current == null) return false
        val page = Uri.parse(current)
        return !page.scheme.equals(target.scheme, true) || !(page.host ?: "").equals(target.host ?: "", true)
    }

    fun setWebViewCallback(callback: TWXCallbackWebView?) {
        this.callback = callback
    }

    fun setCustomViewListener(listener: CustomViewListener?) {
        customViewListener = listener
    }

    /** Without scrolling the page keeps its place (web cells inside a scrolling list). */
    fun setAllowScroll(allow: Boolean) {
        allowScroll = allow
        // The scroll bars follow the flag, so a view that does not scroll does not show them.
        isVerticalScrollBarEnabled = allow
        isHorizontalScrollBarEnabled = allow
    }

    /**
     * With scrolling off, the request is dropped and false is returned, so the WebView's own
     * over-scroll handling never runs.
     */
    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int,
                              maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean): Boolean =
        if (allowScroll) super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent) else false

    /** Stops the page and leaves it blank, so its media stop; loading the URL again brings it back. */
    fun unloadWebview() {
        stopLoading()
        loadUrl("about:blank")
    }
}
