package com.allalin.pdflibrary.handler

import android.content.Context
import com.squareup.picasso.Picasso

/** Holds the Picasso instance of the PDF library, made once and shut down by destroyLast. */
class TWXPicassoHandler private constructor(context: Context) {

    private val appContext = context.applicationContext
    private var picassoInstance: Picasso? = null

    val picasso: Picasso
        get() = picassoInstance ?: Picasso.Builder(appContext).build().also { picassoInstance = it }

    /** Shuts the last made instance down and forgets it. */
    fun destroyLast() {
        picassoInstance?.shutdown()
        picassoInstance = null
        if (last === this) last = null
    }

    companion object {
        private var last: TWXPicassoHandler? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): TWXPicassoHandler? {
            if (context == null) return last
            return last ?: TWXPicassoHandler(context).also { last = it }
        }
    }
}
