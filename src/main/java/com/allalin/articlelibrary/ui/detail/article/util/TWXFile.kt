package com.allalin.articlelibrary.ui.detail.article.util

import android.net.Uri
import java.io.File

/** Resolves links of a content item to files in its folder. */
object TWXFile {

    /** file: URLs stay; webresource: and relative URLs become file: URLs inside localFolder. */
    @JvmStatic
    fun getWebviewUrl(url: String, localFolder: File): String {
        val scheme = Uri.parse(url).scheme
        return when {
            scheme.equals("file", true) -> url
            scheme.equals("webresource", true) -> Uri.fromFile(File(localFolder, Uri.decode(url.substringAfter(':').trimStart('/')))).toString()
            else -> Uri.fromFile(File(localFolder, Uri.decode(url))).toString()
        }
    }
}
