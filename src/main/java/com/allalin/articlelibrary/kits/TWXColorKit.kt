package com.allalin.articlelibrary.kits

import android.graphics.Color

/** Colours from the server's strings. */
object TWXColorKit {

    /** "#RRGGBB" or "#AARRGGBB" (the "#" may be left out); null or an unreadable value gives transparent. */
    @JvmStatic
    fun parseColor(color: String?): Int {
        if (color.isNullOrBlank()) return Color.TRANSPARENT
        val trimmed = color.trim()
        return try {
            Color.parseColor(if (trimmed.startsWith("#")) trimmed else "#$trimmed")
        } catch (e: IllegalArgumentException) {
            Color.TRANSPARENT
        }
    }

    /** Whether a colour is light, so that dark text or icons go on it. */
    @JvmStatic
    fun colorIsLight(color: Int): Boolean =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 >= 0.5
}
