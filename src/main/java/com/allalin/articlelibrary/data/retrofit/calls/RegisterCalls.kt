/*
 * Registers the device with the distribution API, either as a push-token receiver for the app or
 * as a test device for a project. Both methods enqueue a call with a TWXCallback subclass. Only a
 * body whose result equals "ok", ignoring case, counts as success. Anything else becomes a failure
 * whose message is the body's error, or the HTTP status message when that is absent.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger

import kotlin.jvm.JvmStatic

import retrofit2.Call
import retrofit2.Response

object RegisterCalls : TWXRetrofitBase() {

    /**
     * The app id from TWXReaderSettings is sent in two argument positions. A null projectID throws
     * NullPointerException to the caller, because nothing here catches it.
     */
    @JvmStatic
    fun register(context: Context?, projectID: String?, token: String, callback: TWXRetroCallback<RegisterModel?>?) {
        val appId = TWXReaderSettings.applicationId()
        val retrofitApi = getDistributionApi(context, projectID!!,true)!!
        val call = retrofitApi.registerPushToken( getBaseValues(context), token, appId,appId)
        call?.enqueue(object : TWXCallback<RegisterModel?>(callback) {
            override fun onResponse(call: Call<RegisterModel?>, response: Response<RegisterModel?>) {
                if (response.body() != null && response.body()!!.result.equals("ok", true)) {
                    // The token is saved only after the server confirms it, so a failed
                    // registration leaves the stored token unchanged.
                    TWXPreferences.setPushNotificationToken(token, context!!)
                    TWXLogger.info("Register succeeded: $token")
                    super.onResponse(call, response)
                } else {
                    val error = response.body()?.error ?: response.message()
                    TWXLogger.error(error)
                    super.onFailure(call, RuntimeException(error))
                }
            }
        })
    }

    /**
     * Uses the same result check but stores nothing locally on success.
     */
    @JvmStatic
    fun registerTestDevice(context: Context?, project: TWXProject, callback: TWXRetroCallback<RegisterModel?>?) {
        val retrofitApi = getDistributionApi(context, project.id, true)!!
        val call = retrofitApi.registerTestDevice( getBaseValues(context), project.id)
        call?.enqueue(object : TWXCallback<RegisterModel?>(callback) {
            override fun onResponse(call: Call<RegisterModel?>, response: Response<RegisterModel?>) {
                if (response.body() != null && response.body()!!.result.equals("ok", true)) {
                    super.onResponse(call, response)
                } else {
                    val error = response.body()?.error ?: response.message()
                    TWXLogger.error(error)
                    super.onFailure(call, RuntimeException(error))
                }
            }
        })
    }
}
