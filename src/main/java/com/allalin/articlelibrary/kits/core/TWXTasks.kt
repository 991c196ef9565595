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
    private var started = false

    @JvmStatic
    @Synchronized
    fun performStartupTasks(context: Context, project: TWXProject?) {
        if (started) return
        val appContext = context.applicationContext ?: context
        val database = TWXDatabaseHelper.getDatabase(appContext)!!
        val analytics = TWXAnalyticsService.getInstance(appContext)
        if (analytics.getCountAnalyticsProvider() == 0) {
            analytics.addAnalyticsProvider(TWXPlatformAnalyticsProvider(database))
        }
        val newAnalytics = TWXNewAnalyticsService.getInstance(appContext)!!
        newAnalytics.addAnalyticsProvider(TWXPlatformNewAnalyticsProvider(database))
        analytics.setAnalyticsCollectionEnabled(true)
        newAnalytics.setAnalyticsCollectionEnabled(true)
        if (project != null) {
            analytics.startSessionForProject(project)
            newAnalytics.startSessionForProject(project)
        }
        started = true
    }

    @JvmStatic
    @Synchronized
    fun performShutdownTasks(context: Context) {
        if (!started) return
        val appContext = context.applicationContext ?: context
        val analytics = TWXAnalyticsService.getInstance(appContext)
        val newAnalytics = TWXNewAnalyticsService.getInstance(appContext)!!
        analytics.stopSessionForProject()
        newAnalytics.stopSessionForProject()
        analytics.setAnalyticsCollectionEnabled(false)
        newAnalytics.setAnalyticsCollectionEnabled(false)
        started = false
    }
}
