// Stand-in for the Foxit PDF SDK (com.foxit.sdk), which cannot be had here: a PDF document read from its bytes.
package com.foxit.sdk.pdf

import com.foxit.sdk.PDFException
import java.io.File

/** A PDF file: checks the header, counts the pages and tells whether it is encrypted. */
class PDFDoc(val path: String) {

    private val text: String

    init {
        val bytes = File(path).readBytes()
        text = String(bytes, Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw PDFException("Not a PDF file: $path")
    }

    /** 1 (no password) for a plain file, 2 (user password) for an encrypted one, as in the SDK. */
    val passwordType: Int
        get() = if (text.contains("/Encrypt")) e_PwdUser else e_PwdNoPassword

    /** Number of page objects; falls back to the largest page-tree /Count. */
    val pageCount: Int
        get() {
            val pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
            if (pages > 0) return pages
            return Regex("/Count\\s+(\\d+)").findAll(text).map { it.groupValues[1].toInt() }.maxOrNull() ?: 0
        }

    companion object {
        const val e_PwdNoPassword = 1
        const val e_PwdUser = 2
    }
}
