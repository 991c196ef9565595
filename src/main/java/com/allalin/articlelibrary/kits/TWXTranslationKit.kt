package com.allalin.articlelibrary.kits

import android.content.Context

/** Texts in the reader's language, from the string resources. */
object TWXTranslationKit {
    @JvmStatic
    fun translate(context: Context?, resId: Int): String = context?.getString(resId) ?: ""
}
