/*
 * Starts and stops the two analytics services for the whole process, using two flags on a single
 * object so each step runs once. performStartupTasks registers database-backed providers and
 * enables collection on the first call, and starts a session on both services the first time a
 * project is given. performShutdownTasks undoes this in reverse order: it ends the session,
 * disables collection, then clears both flags so the next startup repeats the full setup. Both
 * methods are synchronized, so concurrent calls from several screens see consistent flags.
 */
package com.allalin.articlelibrary.kits.core

import android.content.Context
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.analytics.providers.TWXPlatformAnalyticsProvider
import com.allalin.articlelibrary.util.analytics.providers.TWXPlatformNewAnalyticsProvider

/** Start-up and shutdown work of the app: the analytics providers, their upload timers and sessions. */
object TWXTasks {
    /**
     * True from the first startup until a shutdown; a shutdown does nothing while it is false.
     */
    private var started = false
    /**
     * Set only when a project was given, so a startup with a null project leaves the session for a
     * later call.
     */
    private var sessionStarted = false

    /** Registers the providers and starts the upload timers once; starts a session once a project is known. */
    @JvmStatic
    @Synchronized
    fun performStartupTasks(context: Context, project: TWXProject?) {
        val appContext = context.applicationContext ?: context
        val analytics = TWXAnalyticsService.getInstance(appContext)
        val newAnalytics = TWXNewAnalyticsService.getInstance(appContext)!!
        if (!started) {
            val database = TWXDatabaseHelper.getDatabase(appContext)!!
            // The older service gets its provider only when it has none, so a later startup after
            // a shutdown does not add a second one.
            if (analytics.getCountAnalyticsProvider() == 0) {
                analytics.addAnalyticsProvider(TWXPlatformAnalyticsProvider(database))
            }
            newAnalytics.addAnalyticsProvider(TWXPlatformNewAnalyticsProvider(database))
            analytics.setAnalyticsCollectionEnabled(true)
            newAnalytics.setAnalyticsCollectionEnabled(true)
            started = true
        }
        // Both services start their sessions together and end them together in
        // performShutdownTasks.
        if (project != null && !sessionStarted) {
            analytics.startSessionForProject(project)
            newAnalytics.startSessionForProject(project)
            sessionStarted = true
        }
    }

    /** Ends the session and stops the upload timers, which sends what is stored. */
    @JvmStatic
    @Synchronized
    fun performShutdownTasks(context: Context) {
        if (!started) return
        val appContext = context.applicationContext ?: context
        val analytics = TWXAnalyticsService.getInstance(appContext)
        val newAnalytics = TWXNewAnalyticsService.getInstance(appContext)!!
        // Sessions are ended before collection is disabled.
        if (sessionStarted) {
            analytics.stopSessionForProject()
            newAnalytics.stopSessionForProject()
            sessionStarted = false
        }
        analytics.setAnalyticsCollectionEnabled(false)
        newAnalytics.setAnalyticsCollectionEnabled(false)
        started = false
    }
}
