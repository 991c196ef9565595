package com.allalin.articlelibrary.data.retrofit.base

/** Result of a server call: the HTTP code with the parsed body, or the failure. */
abstract class TWXRetroCallback<out T> {
    open fun onResponse(code: Int, objectT: @UnsafeVariance T?) {}

    open fun onFailure(t: Throwable?) {}
}
