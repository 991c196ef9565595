/*
 * Sends the application request and routes its result back to the shared ApplicationLoader.
 * onSubscriptionsInfo completes the parameter map and enqueues the call. RequestCallback passes
 * any HTTP response to a database task (ResponseCallback) and reports network or setup errors
 * itself through fail. Every path ends the same way on the loader: throwable set when something
 * failed, appHasLoaded set to true, then appAndResourceReady.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Makes the application request once the store's subscriptions are known. */
internal class ApplicationRunCallback(val loader: ApplicationLoader, private val map: HashMap<String, String?>) {

    /** [subscriptions]: JSON array of the active store subscriptions, or null when the store could not tell. */
    fun onSubscriptionsInfo(subscriptions: String?) {
        // Added only when the store gave an answer.
        if (subscriptions != null) map["subscriptions"] = subscriptions
        map["app_key"] = loader.projectId
        map["entitlement_token"] = loader.entitlementsToken
        map["show_unpublished"] = if (TWXReaderSettings.includeUnpublishedArticles()) "1" else "0"
        val values = HashMap<String, String>()
        // Copies only the non-null entries, so a null entitlement token is dropped; Retrofit
        // rejects null values in a QueryMap.
        map.forEach { (key, value) -> if (value != null) values[key] = value }
        val requestCallback = RequestCallback(this)
        try {
            // The !! turns a null API into an exception caught below. When useCache is false the
            // request carries Cache-Control: no-cache.
            TWXRetrofitBase.getDistributionApi(loader.activity, loader.projectId, true)!!
                .application(values, if (loader.useCache) null else "no-cache")
                .enqueue(requestCallback)
        } catch (e: Exception) {
            // Reported through the same path as a network failure.
            requestCallback.fail(e)
        }
    }

    /** The answer of the application request: stored in the database, or reported as the failure. */
    class RequestCallback(val runCallback: ApplicationRunCallback) : Callback<TWXProjectWithRelations> {
        override fun onResponse(call: Call<TWXProjectWithRelations>, response: Response<TWXProjectWithRelations>) {
            // Every response, 2xx or not, goes to the database task; ResponseCallback checks the
            // status afterwards.
            TWXDatabaseHelper.executeTask(runCallback.loader.activity, ResponseCallback(this, response))
        }

        override fun onFailure(call: Call<TWXProjectWithRelations>, t: Throwable) {
            fail(t)
        }

        /**
         * Uses the server's JSON "error" text when the message holds one, else t.
         */
        fun fail(t: Throwable) {
            val loader = runCallback.loader
            loader.throwable = TWXRetrofitBase.readError(t)
            loader.appHasLoaded = true
            loader.appAndResourceReady()
        }
    }
}
