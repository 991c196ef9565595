/*
 * Records reader analytics events as rows in a Room table and later uploads them in one compressed
 * batch. Each event method stores the project, builds a Bundle of shared device and app fields
 * through createPayloadBundle, adds its own owner fields and hands it to logEvent, which turns the
 * bundle into JSON and inserts a TWXAnalytics row. dispatch stamps rows with a fresh session id
 * and gathers their JSON, one object per line. It then gzips and sends that text. In onResponse
 * the rows of that session are deleted, and in onFailure their session id is cleared so a later
 * dispatch picks them up. Most errors are caught and dropped, so logging never interrupts the
 * calling screen.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import android.os.Bundle

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXAnalytics
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.categories.TWXUUID

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class TWXPlatformNewAnalyticsProvider(private val database: TWXDatabase) : TWXNewAnalyticsProvider {

    /**
     * Stays null until setContext is called. While it is null, createPayloadBundle returns an
     * empty bundle, so events logged then carry only their event-specific keys.
     */
    private var context: Context? = null
    /**
     * Holds the last project passed to any event method. sessionEnd reads it, so a sessionEnd with
     * no earlier event, or after a null sessionStart, logs nothing.
     */
    private var project: TWXProject? = null
    private var lastViewBundle: Bundle? = null

    /**
     * Must be called before the first event for the shared device fields to be filled in. Passing
     * null turns later bundles back into empty ones.
     */
    override fun setContext(context: Context?) {
        this.context = context
    }

    /**
     * The project is stored before the null check. A null project throws inside the try and is
     * swallowed, so nothing is logged and the stored project becomes null.
     */
    override fun sessionStart(project: TWXProject?) {
        this.project = project
        try {
            logEvent("session-start", createPayloadBundle("session-start", project!!.entitlementToken))
        } catch (exception: NullPointerException) {
        }
    }

    /**
     * Uses the project saved by the most recent event method instead of taking one as a parameter.
     */
    override fun sessionEnd() {
        try {
	        val currentProject = project ?: return
	        logEvent("session-end", createPayloadBundle("session-end", currentProject.entitlementToken))
        } catch (exception: NullPointerException) {
        }
    }

    /**
     * Unlike the view methods, this has no catch of its own. Any exception that logEvent does not
     * handle itself reaches the caller.
     */
    override fun appInstall(project: TWXProject) {
        this.project = project
        logEvent("app-install", createPayloadBundle("app-install", project?.entitlementToken))
    }

    /**
     * The raw query text goes into the payload under search_query. There is no try here, as in
     * appInstall.
     */
    override fun search(project: TWXProject, searchQuery: String) {
        this.project = project
        val payloadBundle = createPayloadBundle("search", project.entitlementToken)
        payloadBundle.putString("search_query", searchQuery)
        logEvent("search", payloadBundle)
    }

    /**
     * Here the collection itself is the owner, so no owner_parent keys are written. view_mode is
     * passed through unchanged.
     */
    override fun viewCollection(project: TWXProject, collection: TWXCollection, viewMode: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-collection", project.entitlementToken)
            payloadBundle.putString("owner_uuid", collection.id)
            payloadBundle.putString("owner_name", collection.name)
            payloadBundle.putString("owner_type", "collection")
            payloadBundle.putString("view_mode", viewMode)
            logEvent("view-collection", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * The content item is the owner and its collection is the parent. page is stored with putInt,
     * so it comes out as a JSON number, not a string.
     */
    override fun viewContentItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-content-item", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-content-item", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Uses the same owner and parent layout as viewContentItem, plus analytics_name. Here that
     * holds the page link string.
     */
    override fun viewPageLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, pagelink: String, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-page-link", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", pagelink)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-page-link", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * The event type string is view-weblink, and the link goes into analytics_name.
     */
    override fun viewWebLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, weblink: String, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-weblink", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", weblink)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-weblink", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Uses the same layout as viewPageLink, with event type view-movie. The caller's analyticsName
     * is stored under analytics_name.
     */
    override fun viewMovie(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-movie", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", analyticsName)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-movie", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Uses the same layout as viewMovie, with event type view-sound.
     */
    override fun viewSound(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-sound", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", analyticsName)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-sound", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Uses the same layout as viewMovie, with event type view-slideshow-slide.
     */
    override fun viewSlideshowSlide(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-slideshow-slide", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", analyticsName)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-slideshow-slide", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Uses the same layout as viewMovie, with event type view-image-sequence.
     */
    override fun viewImageSequence(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-image-sequence", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", analyticsName)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-image-sequence", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * The event type written is view-web-overlay-button, which differs from the method name.
     * Anything reading stored events sees that string.
     */
    override fun viewOverlayButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-web-overlay-button", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", analyticsName)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-web-overlay-button", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Uses the same layout as viewMovie, with event type view-scrollable-content.
     */
    override fun viewScrollableContent(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-scrollable-content", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", analyticsName)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-scrollable-content", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * The collection is the owner. There are no page or analytics_name fields, only source.
     */
    override fun viewPaywall(project: TWXProject, collection: TWXCollection, source: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-paywall", project.entitlementToken)
            payloadBundle.putString("owner_uuid", collection.id)
            payloadBundle.putString("owner_name", collection.name)
            payloadBundle.putString("owner_type", "collection")
            payloadBundle.putString("source", source)
            logEvent("view-paywall", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * source may be null here. A null value stays in the Bundle, but JSONObject.put with null
     * drops the key, so the stored JSON has no source field.
     */
    override fun viewButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String?) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("view-button", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("analytics_name", analyticsName)
            payloadBundle.putInt("page", page)
            payloadBundle.putString("source", source)
            logEvent("view-button", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Logs only the shared fields. The entitlement token in them comes from the project passed in.
     */
    override fun entitlementLogin(project: TWXProject) {
        this.project = project
        logEvent("entitlement-login", createPayloadBundle("entitlement-login", project.entitlementToken))
    }

    /**
     * Mirrors entitlementLogin with a different event type. There is no try, so exceptions
     * propagate as in appInstall.
     */
    override fun entitlementLogout(project: TWXProject) {
        this.project = project
        logEvent("entitlement-logout", createPayloadBundle("entitlement-logout", project.entitlementToken))
    }

    /**
     * The notification id is stored as owner_uuid with owner_type notification. No owner_name is
     * written.
     */
    override fun notificationOpen(project: TWXProject, notificationId: String) {
        this.project = project
        val payloadBundle = createPayloadBundle("notification-open", project.entitlementToken)
        payloadBundle.putString("owner_uuid", notificationId)
        payloadBundle.putString("owner_type", "notification")
        logEvent("notification-open", payloadBundle)
    }

    /**
     * owner_uuid is always the collection id, even when the name and type describe the content
     * item.
     */
    override fun purchaseItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("purchase-item", project.entitlementToken)
            payloadBundle.putString("owner_uuid", collection.id)
            // The safe call makes a null contentItem or contentType compare as not equal, so that
            // case takes the collection branch. The comparison ignores case: a contentType of PDF
            // picks the content-item branch, while epub picks the collection branch.
            if (contentItem?.contentType.equals("pdf", true)) {
                payloadBundle.putString("owner_name", contentItem?.name)
                payloadBundle.putString("owner_type", "content-item")
            } else {
                payloadBundle.putString("owner_name", collection.name)
                payloadBundle.putString("owner_type", "collection")
            }
            logEvent("purchase-item", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * The owner is the subscription duration string, and the parent is chosen by the same pdf test
     * as purchaseItem. owner_parent_uuid is the collection id in both branches.
     */
    override fun purchaseSubscription(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?, productIdSubscriptionDuration: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("purchase-subscription", project.entitlementToken)
            payloadBundle.putString("owner_name", productIdSubscriptionDuration)
            payloadBundle.putString("owner_type", "subscription-duration")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            if (contentItem?.contentType.equals("pdf", true)) {
                payloadBundle.putString("owner_parent_name", contentItem?.name)
                payloadBundle.putString("owner_parent_type", "content-item")
            } else {
                payloadBundle.putString("owner_parent_name", collection.name)
                payloadBundle.putString("owner_parent_type", "collection")
            }
            logEvent("purchase-subscription", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Logs only the shared fields plus source. There is no try here.
     */
    override fun purchaseRestore(project: TWXProject, source: String) {
        this.project = project
        val payloadBundle = createPayloadBundle("purchase-restore", project.entitlementToken)
        payloadBundle.putString("source", source)
        logEvent("purchase-restore", payloadBundle)
    }

    /**
     * The owner and parent layout matches viewContentItem, but there is no page. share_medium
     * holds the caller's medium string.
     */
    override fun socialShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, shareMedium: String) {
        this.project = project
        try {
            val payloadBundle = createPayloadBundle("social-share", project.entitlementToken)
            payloadBundle.putString("owner_uuid", contentItem.id)
            payloadBundle.putString("owner_name", contentItem.name)
            payloadBundle.putString("owner_type", "content-item")
            payloadBundle.putString("owner_parent_uuid", collection.id)
            payloadBundle.putString("owner_parent_name", collection.name)
            payloadBundle.putString("owner_parent_type", "collection")
            payloadBundle.putString("share_medium", shareMedium)
            logEvent("social-share", payloadBundle)
        } catch (exception: Exception) {
        }
    }

    /**
     * Logs only the shared fields under the view-settings event type.
     */
    override fun viewSettings(project: TWXProject) {
        this.project = project
        logEvent("view-settings", createPayloadBundle("view-settings", project.entitlementToken))
    }

    /**
     * Converts the bundle to JSON and stores one row. A locked database drops the event without
     * any log entry, and other exceptions from the insert are not caught here.
     */
    private fun logEvent(event: String, bundle: Bundle) {
        // Only this assignment is guarded by the lock. The JSON building and the insert below run
        // without it.
        synchronized(this){
            lastViewBundle = bundle
        }
        val jsonObject = JSONObject()

        // Keys are copied one at a time, so a value that JSONObject rejects is logged and skipped
        // while the other keys are kept. Key order in the resulting JSON is not meaningful.
        for (key in bundle.keySet()) {
            try {
                jsonObject.put(key, bundle[key])
            } catch (exception: JSONException) {
                TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", exception)
            }
        }

        try {
            val analytics = TWXAnalytics()
            analytics.json = jsonObject.toString()
            analytics.event = event

            // The insert runs on the caller's thread. An event method called from the main thread
            // therefore writes to the database there.
            database.analytics()!!.insert(analytics)
            TWXLogger.info("[TwixlAnalytics] Twixl: included in database $event")
        } catch (exception: SQLiteDatabaseLockedException) {
        }
    }

    /**
     * Returns at once. The work runs in a new scope on the IO dispatcher that nothing cancels, so
     * several overlapping calls each get their own session id.
     */
    override fun dispatch() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A new id is made for each dispatch, and it is the only link between the rows
                // read here and the rows deleted or released in the callbacks.
                val sessionID = TWXUUID.UUIDString()

                database.analytics()!!.updateSessionId(sessionID)
                // Read after tagging, so every tagged row's event is sent before the batch is deleted.
                val eventsKeys = database.analytics()!!.getEventKeys()
                // When no row carries this id, nothing is sent and no callback runs, so the rows
                // have nothing to clean up.
                val countForSessionID = database.analytics()!!.getCountForSessionID(sessionID)

                if (countForSessionID == 0) return@launch

                val payloadToSend = mutableListOf<String>()

				// If any exception happens while gathering, the loop stops there. The lines
				// collected so far are still joined and sent.
				try {
					// For each event key, fetches the rows of this session and skips those without
					// JSON, so every event type's rows end up in one list.
					for (event in eventsKeys!!) {
						val analytics =
							database.analytics()!!.getAnalyticsByEvent(event, sessionID)!!.filter { it?.json != null }

						for (analytic in analytics) {
							val payloadToSendCurrentRow = JSONObject(analytic!!.json.toString())
							// Adds the row's id as sort_order. For example, a row with id 42 and
							// JSON {"event_type":"search"} becomes
							// {"event_type":"search","sort_order":42}.
							payloadToSendCurrentRow.put("sort_order", analytic.id)
							// The changed JSON stays in memory only. No update call writes it back
							// to the row.
							analytic.json = payloadToSendCurrentRow.toString()
							payloadToSend.add(analytic.json!!)
						}
					}
				} catch (e : Exception) {
				}

				// One JSON object per line. For example, two rows give the text {...}\n{...} with
				// no surrounding array.
				val joined = payloadToSend.joinToString("\n")

                TWXLogger.info("[TwixlAnalytics] Twixl: Dispatching New Analytics: ${payloadToSend.count()} events ($sessionID)")

	            // The newline-joined text is compressed before sending. An empty list still
	            // compresses and sends an empty string.
	            val gzippedPayload = TWXNewAnalyticsService.compressStringToGzip(joined)

                // context may still be null here if setContext was never called. It is passed
                // through as it is.
                AnalyticsCalls.newAnalyticsCall(
                    context,
                    gzippedPayload,
                    object : TWXRetroCallback<Any>() {
                        // The limit for retrying the delete or release when the database is
                        // locked. Both callbacks share it.
                        val MAX_RETRY_DB_LOCKED = 3

                        // Deletes this session's rows for whatever code is passed in. The retry
                        // loop runs while retry is at most 3, so four locked failures in a row end
                        // it: retry 1, 2, 3 (logged), 4 (logged). There is no pause between
                        // attempts.
                        override fun onResponse(code: Int, objectT: Any?) {
							var retry = 0
							var isSuccess = false

							// retry and isSuccess are locals captured by the coroutine. Only this
							// coroutine changes them after launch.
							CoroutineScope(Dispatchers.IO).launch {
								do {
									try {
										//	Only delete the data for this call when its successful
										database.analytics()!!.deleteBySessionId(sessionID)
										isSuccess = true
									} catch (se: SQLiteDatabaseLockedException) {
										retry++
										if (retry >= MAX_RETRY_DB_LOCKED) TWXLogger.error("[TwixlAnalytics] Dispatch Error: ${se.message} ($sessionID)")
									}
								} while (retry <= MAX_RETRY_DB_LOCKED && !isSuccess)
							}
                        }

                        // Logs the failure and then releases the rows by clearing their session
                        // id. A later dispatch stamps them with its own id and sends them again.
                        override fun onFailure(t: Throwable?) {
	                        TWXLogger.error("[TwixlAnalytics] Dispatch Error: ${t!!.message} ($sessionID)")

	                        var retry = 0
	                        var isSuccess = false

	                        // The retry count works the same as in onResponse: up to four
	                        // attempts, with errors logged on the third and fourth.
	                        CoroutineScope(Dispatchers.IO).launch {
		                        do {
			                        try {
				                        //	Release the events so a later dispatch sends them again
				                        database.analytics()!!.clearSessionId(sessionID)
				                        isSuccess = true
			                        } catch (se: SQLiteDatabaseLockedException) {
				                        retry++
				                        if (retry >= MAX_RETRY_DB_LOCKED) TWXLogger.error("[TwixlAnalytics] Dispatch Error: ${se.message} ($sessionID)")
			                        }
		                        } while ((retry <= MAX_RETRY_DB_LOCKED) && !isSuccess)
	                        }
                        }
                    }
                )
            } catch (exception: SQLiteDatabaseLockedException) {
            }
        }
    }

    /**
     * Fills the fields every event shares. If an exception happens partway, the keys set so far
     * stay and the partial bundle is still returned and logged.
     */
    private fun createPayloadBundle(eventType: String, entitlementToken: String?): Bundle {
        val bundle = Bundle()

        try {
            // A null context returns the bundle empty, without even event_type.
            val currentContext = context ?: return bundle
            val deviceUUID = TWXDeviceKit.getUUID(currentContext)

            // Milliseconds are turned into whole seconds by integer division and stored as a
            // string. For example, 12345678 becomes "12345".
            bundle.putString("time", (Date().time / 1000).toString())
            bundle.putString("app_key", TWXReaderSettings.applicationId())
            bundle.putString("event_type", eventType)
            bundle.putString("device_uuid", deviceUUID)
            bundle.putString("device_model", TWXDeviceKit.deviceModel(currentContext))
            bundle.putString("device_type", TWXDeviceKit.twxDeviceType(currentContext))
            bundle.putString("device_app_version", TWXReaderSettings.appVersion(currentContext))
            bundle.putString("device_twixl_version", TWXReaderSettings.twixlVersion())
            bundle.putString("device_os_version", TWXReaderSettings.androidApiVersion())
            bundle.putInt("device_screen_width", TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(currentContext))
            bundle.putInt("device_screen_height", TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(currentContext))

            // The token key is written only when a token exists, so its absence in the JSON means
            // a null token.
            entitlementToken?.let { bundle.putString("entitlement_token", it) }

            bundle.putString("orientation", TWXDeviceKit.deviceOrientation(currentContext))
            bundle.putBoolean("is_internal", TWXDebugKit.isDebugMode())

            // A null country code is stored as an empty string, so the country key is always
            // present whenever this line is reached.
            if (TWXReaderSettings.getCountryCode() == null) {
                bundle.putString("country", "")
            } else {
                bundle.putString("country", TWXReaderSettings.getCountryCode())
            }

            // Stored as a boolean, so it comes out as a JSON true or false. is_internal above is
            // stored the same way.
            bundle.putBoolean("push_notifications_allowed", TWXDeviceKit.isNotificationEnabled(currentContext))
            bundle.putString("ui_style", TWXDeviceKit.twixlUiStyle(currentContext))
        } catch (exception: Exception) {
        }

        return bundle
    }
}
