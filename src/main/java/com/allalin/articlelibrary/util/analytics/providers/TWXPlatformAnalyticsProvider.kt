/*
 * Stores analytics events as JSON rows in a Room table and uploads them in batches. The view and
 * session tracking calls each build a Bundle of device uuid, ids and timestamps and pass it to
 * logEvent. logEvent merges the Bundle with an entitlement token into one JSON object and inserts
 * it with its event name and this class's name. stopSessionForProject logs a session row and then
 * calls dispatch. dispatch tags rows with a fresh session id, groups them by event name and posts
 * them; on a response it deletes that batch, and on failure it clears the id so the rows can be
 * sent again later.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import android.os.Bundle

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.categories.TWXUUID

import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TWXPlatformAnalyticsProvider(private val database: TWXDatabase) : TWXAnalyticsProvider {
    /**
     * Null until the first views event is logged, and while it is null sign-in and sign-out log
     * nothing.
     */
    private var lastViewBundle: Bundle? = null
    /**
     * Supplies the device uuid. When it is null, view events get an empty uuid, and
     * stopSessionForProject's !! throws, so its catch drops the session row and skips dispatch.
     */
    private var context: Context? = null
    /**
     * Set by every tracking and session call; only stopSessionForProject reads it, to put its
     * token into the session row.
     */
    private var project: TWXProject? = null

    /**
     * Remembers a view's bundle so a later sign-in or sign-out can log the same view again with a
     * different token.
     */
    private fun logEvent(event: String, bundle: Bundle, entitlementToken: String?) {
        // The write is locked on this instance because tracking and sign-in calls may come from
        // different threads.
        synchronized(this@TWXPlatformAnalyticsProvider) {
            if (event == "views") lastViewBundle = bundle
        }
        val jsonObject = JSONObject()
        try {
            // The token goes in before the bundle keys, so a bundle key with the same name
            // replaces it. With a null token, org.json's put removes the key, so the row has no
            // entitlement_token.
            jsonObject.put("entitlement_token", entitlementToken)
        } catch (anError: JSONException) {
            TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", anError)
        }
        for (key in bundle.keySet()) {
            try {
                // Each key is wrapped in its own try, so one value that fails is logged and the
                // rest are still stored.
                jsonObject.put(key, bundle[key])
            } catch (anError: JSONException) {
                TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", anError)
            }

        }
        try {
            var analyticsData = TWXAnalyticsData()
            analyticsData.json = jsonObject.toString()
            analyticsData.event = event
            analyticsData.provider = javaClass.name
            // If the database is locked, the event is dropped without a retry.
            database.analyticsData()!!.insert(analyticsData)
        } catch (e: SQLiteDatabaseLockedException) {
        }

    }

    override fun dispatch() {
        try {
            val analyticsJson = JSONObject()
            // Names this batch; both callbacks use the same id to delete or release exactly these
            // rows.
            val sessionId = TWXUUID.UUIDString()
            database.analyticsData()!!.updateSessionId(sessionId)
            // Event names are read after tagging, so every tagged row's event is sent.
            val eventsNamesArray = database.analyticsData()!!.getEventKeys()
            // Returns without a network call when no row carries the new id.
            if (database.analyticsData()!!.getCountThatHaveSessionId(sessionId) > 0) {
                val message = StringBuilder()
                for (eventName in eventsNamesArray!!) {
                    val eventRows = JSONArray()
                    val analyticsData =
                        database.analyticsData()!!.getAnalyticsDataByEvent(eventName, sessionId)!!
                    for (analyticsDataObject in analyticsData) {
                        try {
                            eventRows.put(JSONObject(analyticsDataObject!!.json!!))
                        } catch (anError: JSONException) {
                            TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", anError)
                        }

                    }
                    // Builds a log summary such as "3 views, 1 sessions, ".
                    message.append(analyticsData.size).append(" ").append(eventName).append(", ")
                    try {
                        // The payload ends up as {"views":[{...},{...}],"sessions":[{...}]}, with
                        // one array per event name.
                        analyticsJson.put(eventName!!, eventRows)
                    } catch (anError: JSONException) {
                        TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", anError)
                    }
                }
                TWXLogger.info("[TwixlAnalytics] Twixl: Dispatching Old Analytics: $message($sessionId)")
                AnalyticsCalls.analyticsCall(context, TWXReaderSettings.applicationId(), analyticsJson,
                    object : TWXRetroCallback<Any>() {
                        // A locked database gets up to 4 tries. Failures raise retryCount to 1, 2,
                        // 3 and 4, and the loop stops once the count passes 3. The error is logged
                        // at counts 3 and 4, and there is no pause between tries.
                        val MAX_RETRY_DB_LOCKED = 3
                        // Runs for any response code, so a response of any kind deletes the batch.
                        override fun onResponse(code: Int, objectT: Any?) {
                            var deleted = false
                            var retryCount = 0
                            // Retry in the background while the database is locked
                            CoroutineScope(Dispatchers.IO).launch {
                                do {
                                    try {
                                        database.analyticsData()!!.deleteBySessionId(sessionId)
                                        deleted = true
                                    } catch (e: SQLiteDatabaseLockedException) {
                                        retryCount = retryCount + 1
                                        if (retryCount >= MAX_RETRY_DB_LOCKED) {
                                            TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + e.message + " (" + sessionId + ")")
                                        }
                                    }
                                } while (retryCount <= MAX_RETRY_DB_LOCKED && !deleted)
                            }
                        }

                        // Clears the batch id instead of deleting the rows, so a later dispatch
                        // can tag and send them again. It uses the same retry loop as onResponse.
                        override fun onFailure(t: Throwable?) {
                            TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + t!!.message + " (" + sessionId + ")")
                            var cleared = false
                            var retryCount = 0
                            // Retry in the background while the database is locked
                            CoroutineScope(Dispatchers.IO).launch {
                                do {
                                    try {
                                        database.analyticsData()!!.clearSessionId(sessionId)
                                        cleared = true
                                    } catch (e: SQLiteDatabaseLockedException) {
                                        retryCount = retryCount + 1
                                        if (retryCount >= MAX_RETRY_DB_LOCKED) {
                                            TWXLogger.error("[TwixlAnalytics] Dispatch Error: " + e.message + " (" + sessionId + ")")
                                        }
                                    }
                                } while (retryCount <= MAX_RETRY_DB_LOCKED && !cleared)
                            }
                        }
                    })
            }
        } catch (e: Exception) {
        }

    }

    override fun setContext(context: Context?) {
        this.context = context
    }

    override fun trackCollectionIdView(
        collection: TWXCollection?,
        project: TWXProject?,
        viewMode: String?
    ) {
        this.project = project
        try {
            val bundle = Bundle()
            // "id" and "uuid" both hold the device uuid, or an empty string when no context is
            // set.
            val uuid = if (context != null) TWXDeviceKit.getUUID(context!!)!! else ""
            bundle.putString("id", uuid)
            bundle.putString("uuid", uuid)
            bundle.putString("view_type", "collection")
            bundle.putString("view_mode", viewMode)
            if (collection != null) bundle.putString("collection_uuid", collection.id)
            // Written as an empty string so collection views always have the key, just like
            // content-item views.
            bundle.putString("content_item_uuid", "")
            // Milliseconds are turned into whole seconds, for example 12_345_678 ms becomes
            // 12_345.
            bundle.putLong("created_on", Date().time / 1000)
            bundle.putInt("page", 0)

            // A null project throws here and the catch drops the event, but this.project has
            // already been replaced.
            logEvent("views", bundle, project!!.entitlementToken)
        } catch (e: Exception) {
        }

    }

    override fun trackContentItemIdView(
        project: TWXProject?,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int
    ) {
        this.project = project
        try {
            val bundle = Bundle()
            val uuid = if (context != null) TWXDeviceKit.getUUID(context!!)!! else ""
            bundle.putString("id", uuid)
            bundle.putString("uuid", uuid)
            bundle.putString("view_type", "content-item")
            bundle.putString("view_mode", "detail")
            if (contentItem != null) bundle.putString("content_item_uuid", contentItem.id)
            if (collection != null) bundle.putString("collection_uuid", collection.id)
            bundle.putLong("created_on", Date().time / 1000)
            // The page comes from the caller, while collection views always record page 0.
            bundle.putInt("page", page)

            logEvent("views", bundle, project!!.entitlementToken)
        } catch (e: Exception) {
        }

    }

    /**
     * Only remembers the project; the start date is used when the caller passes it again to
     * stopSessionForProject.
     */
    override fun startSessionForProject(startDate: Date?, project: TWXProject?) {
        this.project = project
    }

    override fun stopSessionForProject(startDate: Date?, endDate: Date?) {
        try {
            val bundle = Bundle()
            val uuid = TWXDeviceKit.getUUID(context!!)
            // Each time is stored in seconds, and only when its date is not null.
            if (startDate != null) bundle.putLong("start_data", startDate.time / 1000)
            if (endDate != null) bundle.putLong("end_time", endDate.time / 1000)
            if (project != null)
                bundle.putString("entitlement_token", project!!.entitlementToken)
            else
                bundle.putString("entitlement_token", "")
            bundle.putString("uuid", uuid)
            bundle.putString("id", uuid)

            // The empty token is replaced by the bundle's entitlement_token, because bundle keys
            // are applied after it.
            logEvent("sessions", bundle, "")
            // The session row is inserted synchronously before dispatch, so it goes out in the
            // same batch.
            dispatch()
        } catch (e: Exception) {
        }

    }

    override fun signinWithEntitlementToken(entitlementToken: String?, project: TWXProject?) {
        this.project = project
        if (lastViewBundle != null) {
            // The view is logged again from a copy, and logEvent stores that copy as the new
            // lastViewBundle. Its entitlement_token is the one passed in here.
            val clonedBundle = lastViewBundle!!.clone() as Bundle
            logEvent("views", clonedBundle, entitlementToken!!)
        }
    }

    override fun signoutFromProject(project: TWXProject?) {
        this.project = project
        if (lastViewBundle != null) {
            val clonedBundle = lastViewBundle!!.clone() as Bundle
            // Logs the same view again with an empty token.
            logEvent("views", clonedBundle, "")
        }
    }
}
