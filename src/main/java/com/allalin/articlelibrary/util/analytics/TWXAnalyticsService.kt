/*
 * Fans analytics events out to every registered provider and gates them on reviewer mode and the
 * user's send-analytics preference. Callers get the one shared service from getInstance, register
 * providers, then report sign-in, sign-out, views and session start and stop; each report is
 * checked, logged and forwarded on an IO coroutine. Sessions share one start date field: a start
 * sets it and a stop sends it with the end time to the providers. A separate Timer asks every
 * provider to dispatch every 30 seconds while collection is enabled.
 */
package com.allalin.articlelibrary.util.analytics

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.providers.TWXAnalyticsProvider
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so the only instance comes from getInstance; the context passed on
 * the first call is kept for the preference check and for providers added later.
 */
class TWXAnalyticsService private constructor(private val context: Context) {

    /**
     * Null means no session is open; startSessionForProject sets it and a stop that sends a
     * session clears it.
     */
    private var currentSessionStartDate: Date? = null

    private val analyticsProviders = ArrayList<TWXAnalyticsProvider>()

    /**
     * 30 * 1000 = 30000 ms, used both as the first delay and as the period between dispatches.
     */
    private val MAX_ANALYTICS_TIME_MS = (30 * 1000).toLong()

    private var mAnalyticsTimer: Timer? = null
    private var mAnalyticsTimerTask: TimerTask? = null

    companion object {

        private var instance: TWXAnalyticsService? = null

        /**
         * Every call, not just the first, hands its context to all providers already registered,
         * while the service itself keeps its first context.
         */
        @JvmStatic
        fun getInstance(context: Context): TWXAnalyticsService {

            if (instance == null) {
                instance = TWXAnalyticsService(context)
            }

            instance?.analyticsProviders?.forEach { analyticsProvider ->
                analyticsProvider.setContext(context)
            }

            return instance!!
        }
    }

    /**
     * Providers are called in the order they were added; adding the same provider twice makes it
     * receive every event twice.
     */
    fun addAnalyticsProvider(provider: TWXAnalyticsProvider) {
        analyticsProviders.add(provider)
        provider.setContext(context)
    }

    fun getCountAnalyticsProvider(): Int {
        return analyticsProviders.size
    }

    /**
     * Provider sign-in runs before the session switch inside the same coroutine, so the new
     * session starts only after every provider has handled the token.
     */
    fun signinWithEntitlementToken(entitlementToken: String, project: TWXProject) {

        if (isNotAllowedToSendAnalytics()) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            TWXLogger.info("[TwixlAnalytics] User Signin: project: ${project.id}")
            instance!!.analyticsProviders.forEach { analyticsProvider ->
                analyticsProvider.signinWithEntitlementToken(entitlementToken, project)
            }
            // Stopping first ends any open session, so two sign-ins in a row send the first
            // session before the second begins.
            stopSessionForProject()
            startSessionForProject(project)
        }
    }

    fun signoutFromProject(project: TWXProject) {

        if (isNotAllowedToSendAnalytics()) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            TWXLogger.info("[TwixlAnalytics] User Signout: $project")
            analyticsProviders.forEach { analyticsProvider ->
                analyticsProvider.signoutFromProject(project)
            }
        }
    }

    /**
     * Track collection id views
     */
    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String) {

        if (isNotAllowedToSendAnalytics()) {
            return
        }

        // A missing collection or project drops the event silently, without a log line.
        if(collection == null || project == null) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            TWXLogger.info("[TwixlAnalytics] Track Collection Id: ${collection.id} project: ${project.id} movie: $viewMode")
            analyticsProviders.forEach { analyticsProvider ->
                analyticsProvider.trackCollectionIdView(collection, project, viewMode)
            }
        }
    }

    fun trackContentItemIdView(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int) {

        if (isNotAllowedToSendAnalytics()) {
            return
        }

        // Here only the collection and content item are checked; the project is non-null by its
        // type.
        if(collection == null || contentItem == null) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            TWXLogger.info("[TwixlAnalytics] Track Content Item Id:  project: ${project.id} collection id${collection.id} content item:${contentItem.id} page: $page")
            analyticsProviders.forEach { analyticsProvider ->
                analyticsProvider.trackContentItemIdView(project, collection, contentItem, page)
            }
        }
    }

    /**
     * True when reviewer mode is on or the user has turned off sending analytics; every event
     * method and the session methods return early in that case, but the dispatch timer does not
     * check it.
     */
    private fun isNotAllowedToSendAnalytics() : Boolean {

        if (TWXReaderSettings.isReviewerMode() || !TWXPreferences.sendAnalyticsData(context)) {
            return true
        }

        return false
    }

    fun startSessionForProject(project: TWXProject?) {

        if (isNotAllowedToSendAnalytics()) {
            return
        }

        TWXLogger.info("[TwixlAnalytics] Start Session For project")
        // The date is set on the calling thread before the coroutine starts.
        currentSessionStartDate = Date()

        CoroutineScope(Dispatchers.IO).launch {
            analyticsProviders.forEach { analyticsProvider ->
                analyticsProvider.startSessionForProject(currentSessionStartDate, project)
            }
        }
    }

    fun stopSessionForProject() {

        if (isNotAllowedToSendAnalytics()) {
            return
        }

        TWXLogger.info("[TwixlAnalytics] Stop Session For project")
        // The session's start is taken on the calling thread, so a start that follows at once
        // does not become this session's start.
        val sessionStartDate = currentSessionStartDate

        CoroutineScope(Dispatchers.IO).launch {

            val sessionEndDate = Date()

            // A stop in the same millisecond as its start is not sent; for example, start 1000 ms
            // and end 1000 ms give equal times and only the log line below.
            if (sessionStartDate != null && sessionStartDate.time != sessionEndDate.time) {

                analyticsProviders.forEach { analyticsProvider ->
                    analyticsProvider.stopSessionForProject(sessionStartDate, sessionEndDate)
                }

                // Clearing the start date means a second stop without a new start only logs and
                // sends nothing; a session started since keeps its date.
                if (currentSessionStartDate === sessionStartDate) currentSessionStartDate = null

            } else {

                TWXLogger.info("[TwixlAnalytics] No session start date")
            }
        }
    }

    /**
     * Set analytics collection enabled
     */
        fun setAnalyticsCollectionEnabled(enable: Boolean) {

            // This is not gated by isNotAllowedToSendAnalytics, so the timer runs whatever the
            // reviewer or preference state.
            if (enable) {
                startTimer()
            } else {
                stopTimer()
            }
        }

        private fun startTimer() {

            TWXLogger.info("[TwixlAnalytics] Start Timer")

            // A new Timer is made on each start, because a cancelled Timer cannot schedule again;
            // one still running from an earlier start is cancelled.
            mAnalyticsTimer?.cancel()
            mAnalyticsTimer = Timer()
            mAnalyticsTimerTask = object : TimerTask() {

                // run is called on the Timer's own background thread, not on a coroutine
                // dispatcher.
                override fun run() {
                    analyticsProviders.forEach { analyticsProvider ->
                        analyticsProvider.dispatch()
                    }
                }
            }

            // With a 30000 ms delay and period, the first dispatch comes 30 seconds after start
            // and then every 30 seconds.
            mAnalyticsTimer?.schedule(mAnalyticsTimerTask, MAX_ANALYTICS_TIME_MS, MAX_ANALYTICS_TIME_MS)
        }

        private fun stopTimer() {
            TWXLogger.info("[TwixlAnalytics] Stop Timer")
            // The fields keep their cancelled objects; a later start replaces both rather than
            // reusing them.
            mAnalyticsTimerTask?.cancel()
            mAnalyticsTimer?.cancel()
        }
    }
