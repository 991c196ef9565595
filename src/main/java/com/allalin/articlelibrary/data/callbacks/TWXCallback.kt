package com.allalin.articlelibrary.data.callbacks

/** A callback with no result. */
fun interface TWXCallback {
    fun callback()
}
