package com.allalin.allalin

import android.net.Uri

/** Small helpers shared by the libraries. */
object Allalin {

    /** Name of the file a URL or path points at, decoded, without query and extension ("a/b/c.pdf?x" gives "c"). */
    @JvmStatic
    fun fileBaseName(url: String?): String {
        if (url == null) return ""
        val name = Uri.decode(url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/'))
        return if (name.lastIndexOf('.') > 0) name.substring(0, name.lastIndexOf('.')) else name
    }
}
