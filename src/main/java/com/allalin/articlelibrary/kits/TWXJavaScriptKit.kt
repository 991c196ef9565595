/*
 * Answers a page's bridge link by calling the named JavaScript function in the WebView with one
 * argument: a quoted token string, or a JSON object of device, app and token details.
 */
package com.allalin.articlelibrary.kits

import android.net.Uri
import android.os.Build
import android.webkit.WebView
import org.json.JSONObject

/**
 * Answers the page's bridge links: the link names the page's JavaScript function to call back,
 * as "?callback=name" or as the part after the scheme ("tp-device-info:name").
 */
object TWXJavaScriptKit {

    @JvmStatic
    fun runGetEntitlementToken(uri: Uri, webView: WebView, token: String?) {
        // quote turns the token into a JavaScript string literal; a null token is sent as an empty
        // string.
        runCallback(uri, webView, JSONObject.quote(token ?: ""))
    }

    @JvmStatic
    fun runGetDeviceInfo(uri: Uri, webView: WebView, uuid: String, appVersion: String?, appBundle: String?, token: String?) {
        val info = JSONObject()
        info.put("uuid", uuid)
        info.put("app_version", appVersion ?: "")
        info.put("app_id", appBundle ?: "")
        info.put("entitlement_token", token ?: "")
        info.put("platform", "android")
        info.put("os_version", Build.VERSION.RELEASE)
        info.put("device_model", Build.MODEL)
        runCallback(uri, webView, info.toString())
    }

    private fun runCallback(uri: Uri, webView: WebView, argument: String) {
        val callback = (if (uri.isHierarchical) uri.getQueryParameter("callback") else null)
            ?: uri.schemeSpecificPart?.substringBefore('?')?.trim('/')
        // Without a function name nothing is run.
        if (callback.isNullOrEmpty()) return
        webView.evaluateJavascript("$callback($argument);", null)
    }
}
