/*
 * Sends analytics to a remote server in two forms, each a fire-and-forget POST run on a new
 * coroutine on the IO dispatcher. The first wraps a JSON payload with base values, the app key and
 * the device UUID; the second posts a caller-supplied byte array through the gzip request builder.
 * Both run the OkHttp call synchronously inside the coroutine, so the callback is invoked on a
 * background thread. Success reports the HTTP status code; failure reports the server's "error"
 * field, the HTTP status message or the caught exception.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object AnalyticsCalls : TWXRetrofitBase() {

    fun analyticsCall(context: Context?, appId: String?, data: JSONObject?, callback: TWXRetroCallback<Any?>) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The endpoint name is appended directly to the base from getApi with no
                // separator. A null appId or context throws at its !! and reaches the catch below
                // as onFailure.
                val url = "${getApi(appId!!)}analytics-submit"

                // The fields put after this replace any base value with the same key, since
                // JSONObject.put overwrites.
                val json = JSONObject(getBaseValues(context))
                json.put("analyticsData", data)
                json.put("appKey", TWXReaderSettings.applicationId())
                json.put("uuid", TWXDeviceKit.getUUID(context!!))

                val response = TWXHttpKit.getOkHttpClient(context, true, true)
                    .build()
                    .newCall(postRequest(context, url, null, json.toString(4)))
                    .execute()

                val responseBody = response.body()
                if (response.isSuccessful) {
                    // Success passes a placeholder Any, not the response body.
                    callback.onResponse(response.code(), Any())
                } else if (responseBody != null) {
                    // A non-JSON error body throws JSONException here, which ends up in onFailure
                    // through the catch.
                    val errorJson = JSONObject(responseBody.string())
                    if (errorJson.has("error")) {
                        val error = errorJson.getString("error")
                        TWXLogger.error(error)
                        callback.onFailure(Throwable(errorJson.getString("error")))
                    } else {
                        val message = response.message()
                        TWXLogger.error(message)
                        callback.onFailure(Throwable(response.message()))
                    }
                }
                responseBody?.close()
            } catch (e: Exception) {
                TWXLogger.error("Failed to send analytics", e)
                callback.onFailure(e)
            }
        }
    }

    /**
     * Unlike analyticsCall, no appId, base values or UUID are added; the bytes are sent as given
     * to the newAnalyticsApi endpoint.
     */
    fun newAnalyticsCall(context: Context?, data: ByteArray?, callback: TWXRetroCallback<Any?>) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "${newAnalyticsApi}submit"

                val httpClient = TWXHttpKit.getOkHttpClient(context!!, false, true)
                    .build()

                val response = httpClient
                    .newCall(postRequestGzip(url, data!!))
                    .execute()

                val responseBody = response.body()
                if (response.isSuccessful) {
                    callback.onResponse(response.code(), Any())
                } else if (responseBody != null) {
                    // An error body that is not JSON fails the same way as in analyticsCall.
                    val json = JSONObject(responseBody.string())
                    if (json.has("error")) {
                        val error = json.getString("error")
                        TWXLogger.error(error)
                        callback.onFailure(Throwable(json.getString("error")))
                    } else {
                        val message = response.message()
                        TWXLogger.error(message)
                        callback.onFailure(Throwable(response.message()))
                    }
                }
                responseBody?.close()
            } catch (e: Exception) {
                TWXLogger.error("Failed to send analytics", e)
                callback.onFailure(e)
            }
        }
    }
}
