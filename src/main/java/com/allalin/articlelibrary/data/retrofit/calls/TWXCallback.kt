package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Passes a Retrofit answer on to a [TWXRetroCallback]: 2xx as a response, anything else as a failure. */
open class TWXCallback<T>(private val callback: TWXRetroCallback<T>?) : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            callback?.onResponse(response.code(), response.body())
        } else {
            callback?.onFailure(TWXRetrofitBase.readError(Exception(response.errorBody()?.string() ?: response.message())))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        callback?.onFailure(TWXRetrofitBase.readError(t))
    }
}
