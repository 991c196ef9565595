package com.allalin.articlelibrary.data.callbacks

/** A callback that receives one result. */
interface TWXCallbackWithResult<in T> {
    fun callback(result: T?)
}
