/*
 * Splits a mailto: link into recipient, cc list, subject and body, decoding each part; absent
 * parts are null.
 */
package com.allalin.articlelibrary.util.categories

import android.net.Uri

/** The parts of a mailto: link. */
class TWXMailTo private constructor(val to: String?, val cc: Array<String>?, val subject: String?, val body: String?) {

    companion object {
        /** Parses "mailto:a@b.c?cc=d@e.f,g@h.i&subject=...&body=...", decoding each part. */
        @JvmStatic
        fun parse(url: String): TWXMailTo {
            // Everything after the first colon; a string with no colon is kept whole.
            val rest = url.substringAfter(':')
            // An empty recipient, as in "mailto:?subject=x", becomes null.
            val to = Uri.decode(rest.substringBefore('?')).ifEmpty { null }
            val params = HashMap<String, String>()
            if (rest.contains('?')) {
                for (pair in rest.substringAfter('?').split('&')) {
                    if (pair.isEmpty()) continue
                    // Keys are lower-cased, so "Subject" and "subject" both match. A repeated key
                    // keeps its last value, and a pair without '=' gets an empty value.
                    params[Uri.decode(pair.substringBefore('=')).lowercase()] = Uri.decode(pair.substringAfter('=', ""))
                }
            }
            val cc = params["cc"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toTypedArray()
            return TWXMailTo(to, cc, params["subject"], params["body"])
        }
    }
}
