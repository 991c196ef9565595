package com.allalin.articlelibrary.data.callbacks

/** A completion callback: the result is null or a short status text ("OK", "CANCEL", an error). */
fun interface TWXCallbackCompletion {
    fun complete(result: String?)
}
