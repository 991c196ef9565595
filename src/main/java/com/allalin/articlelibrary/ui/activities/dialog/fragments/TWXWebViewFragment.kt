/*
 * Creates a bare WebView in code and loads the URL passed in the fragment's arguments.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/** Dialog screen 5: shows the page of the "url.webview" argument (the privacy policy). */
class TWXWebViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app.
        webView.webViewClient = WebViewClient()
        // With no arguments or no "url.webview" value, the page stays blank.
        arguments?.getString("url.webview")?.let { webView.loadUrl(it) }
        return webView
    }
}
