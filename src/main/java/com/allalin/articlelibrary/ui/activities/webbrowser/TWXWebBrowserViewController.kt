/*
 * Builds the screen in onCreate from the intent extras, and the order matters. The base-activity
 * fields and the action bar are set first, then the WebView is made, wired to its client, shown
 * and loaded. onBackPressed and onDestroy use the lateinit webView, so they rely on onCreate
 * having assigned it. The WebViewClient reads project, collection and contentItem when a link is
 * tapped, not when the client is built, and it retitles the action bar after each page load.
 */
package com.allalin.articlelibrary.ui.activities.webbrowser

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity

/**
 * In-app web browser: shows the page of the "url" extra with the project's action bar; web links
 * stay in it, other links go through TWXUrlNavigator; back goes back in the page history.
 */
class TWXWebBrowserViewController : TWXBaseActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")
        contentItem = intent.getParcelableExtra("contentItem")
        // Defaults to 0 when the extra is missing; it is only passed on to TWXUrlNavigator for
        // non-web links.
        val pageNumber = intent.getIntExtra("page_number", 0)
        val url = intent.getStringExtra("url")
        // The url stands as the third argument until onPageFinished replaces it with the page
        // title.
        configureWithProject(project, true, url)

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val scheme = request.url.scheme
                // Returning false lets the WebView load the link itself. The comparison ignores
                // case, and a null scheme matches neither branch, so it falls through to the
                // navigator.
                if (scheme.equals("http", true) || scheme.equals("https", true)) return false
                // Without a project the navigator cannot be built, so the WebView is left to try
                // the link itself.
                val shownProject = project ?: return false
                // The result of start() becomes the override decision; true stops the WebView from
                // loading the link.
                return TWXUrlNavigator(request.url.toString(), this@TWXWebBrowserViewController, shownProject,
                    collection, contentItem, null, null, pageNumber).start()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // view.title can be null before the document sets one, so the loaded url is used
                // instead.
                configureWithProject(project, true, view.title ?: url)
            }
        }
        setContentView(webView)
        // A missing url leaves an empty WebView; nothing else loads a page.
        if (url != null) webView.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar home button closes the screen at once, unlike back, which first walks the
        // page history.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity finishes its own teardown.
        webView.destroy()
        super.onDestroy()
    }
}
