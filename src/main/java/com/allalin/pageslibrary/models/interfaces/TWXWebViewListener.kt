package com.allalin.pageslibrary.models.interfaces

/**
 * The object a TWXWebView exposes to its pages' JavaScript under the repository name; methods
 * that pages may call are marked @JavascriptInterface in the implementation.
 */
interface TWXWebViewListener
