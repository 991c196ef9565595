/*
 * Performs an entitlement sign-in request and reports the outcome to a TWXRetroCallback. run posts
 * a form of device and app values, plus every query parameter of uri, to the sign-in URL for the
 * project and collection. It blocks on OkHttp's execute and parses the body as JSON. A new token
 * is handed to SignInRoomCallback through TWXDatabaseHelper. Every other outcome, including all
 * failures, is posted to the callback on the main dispatcher.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.entitlements.TWXEntitlementsUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class SignInRunnable(val context: Context, val uri: Uri, val project: TWXProject, val collection: TWXCollection, val callback : TWXRetroCallback<*>) : Runnable {

    override fun run() {

        try {

            val signInValues = mutableMapOf<String, String>()
            signInValues["do"] = "signin";
            signInValues["app_id"] = TWXReaderSettings.appIdentifier(context)
            signInValues["udid"] = TWXDeviceKit.getUUID(context)
            signInValues["device_model"] = TWXDeviceKit.twxDeviceModel()
            signInValues["app_version"] = TWXReaderSettings.appVersion(context)

            // Query parameters are copied after the fixed fields, so a parameter with the same
            // key, such as do, replaces the fixed value. Parameters whose value is null are
            // skipped.
            for (key in uri.queryParameterNames) {

                val value = uri.getQueryParameter(key)
                if(value != null){
                    signInValues[key] = value
                }
            }

            val url = TWXEntitlementsUtil.urlForAction(project, collection, "signin", context)
            val okHttpClient = TWXHttpKit.getOkHttpClient(context, true,true)
            val postRequest = TWXRetrofitBase.postRequest(context, url, signInValues, null)
            val response = okHttpClient.build().newCall(postRequest).execute()
            val responseText = response.body()!!.string()
            // A body that is not JSON makes this throw, which lands in the catch block below.
            val jsonObject = JSONObject(responseText)

            // A 500 status is handled like success, so its JSON is still searched for a token or
            // error.
            if(response.isSuccessful || 500== response.code()) { // okay

                if(jsonObject.has("token") && !TextUtils.isEmpty(jsonObject.getString("token"))){

                    val token = jsonObject.getString("token")
                    // Tokens are compared ignoring case. Only a different token goes through the
                    // database task, while an unchanged one reports success directly.
                    if(!token.equals(project.entitlementToken, true)) {
                        TWXDatabaseHelper.executeTask(context, SignInRoomCallback(this, token, response))
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            callback.onResponse(response.code(), response.body())
                        }
                    }

                } else if(jsonObject.has("error") && !TextUtils.isEmpty(jsonObject.getString("error"))){
                    val errorMessage = jsonObject.getString("error")
                    CoroutineScope(Dispatchers.Main).launch {
                        callback.onFailure(Throwable(errorMessage))
                    }
                } else {
                    // Reached when the JSON has neither a non-empty token nor a non-empty error.
                    CoroutineScope(Dispatchers.Main).launch {
                        callback.onFailure(Throwable("Token is missing"))
                    }
                }

            } else { // Error

                // For other statuses, the JSON error field wins over the HTTP status message.
                if(jsonObject.has("error")){
                    val errorMessage = jsonObject.getString("error")
                    TWXLogger.error(errorMessage)
                    CoroutineScope(Dispatchers.Main).launch {
                        callback.onFailure(java.lang.RuntimeException(errorMessage))
                    }
                }

                else {
                    TWXLogger.error(response.message())
                    CoroutineScope(Dispatchers.Main).launch {
                        callback.onFailure(java.lang.RuntimeException(response.message()))
                    }
                }
            }


        } catch (e: java.lang.Exception) {
            var exception = e
            try {

                // If the exception message is itself JSON with an error field, for example
                // {"error":"expired"}, only that text (expired) is reported. A null message makes
                // the !! throw, which the inner catch absorbs.
                val errorJsonObject = JSONObject(e.message!!)
                if(errorJsonObject.has("error")){
                    exception = Exception(errorJsonObject.getString("error"))
                }

            } catch (ignore : java.lang.Exception){
                // message is not JSON, keep the original exception
            }

            val errorMessage = exception.message
            TWXLogger.error("Failed to sign in", errorMessage)
            CoroutineScope(Dispatchers.Main).launch {
                callback.onFailure(java.lang.RuntimeException(errorMessage))
            }
        }
    }
}
