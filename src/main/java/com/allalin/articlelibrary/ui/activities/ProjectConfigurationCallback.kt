package com.allalin.articlelibrary.ui.activities

import android.view.View
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.kits.core.TWXTasks
import java.util.Date
import java.util.Locale

internal class ProjectConfigurationCallback
/**
 * Constructs a new `ProjectConfigurationCallback`.
 *
 * @param activity the [TWXProjectActivity].
 * @param reload   a `boolean` to indicate if the project configuration is to be reloaded.
 */
constructor(private val activity: TWXProjectActivity, private val reload: Boolean) : RoomCallback<Any> {
    // Cleared by executeQuery and read by onResult, so executeQuery must run first.
    private var useCache = true

    // Fills the shared rootCollection and project from the database and returns the project, or
    // null when none is stored.
    override fun executeQuery(database: TWXDatabase): Any? {
        // Retrieve the root collection
        try {
            // Failures are swallowed; if a lookup throws, project keeps whatever value it held
            // before, possibly from an earlier load.
            TWXProjectActivity.rootCollection = database.collectionsDao()!!.getRoot(activity.projectId)

            // Retrieve the project
            TWXProjectActivity.project = database.projectsDao()!!.getProjectById(activity.projectId)
        } catch (exception: Exception) {
            // Ignore
        }

        // Update the project if it exists
        if (TWXProjectActivity.project != null) {
            TWXProjectActivity.project!!.lastVisit = Date()

            // Determine if the cache is valid if the reader settings for unpublished articles is now
            // different from the cache, the cache cannot be used.
            if (TWXReaderSettings.includeUnpublishedArticles() != TWXProjectActivity.project!!.showUnpublished) {
                // Compared before the transaction below overwrites showUnpublished, otherwise the
                // mismatch could not be detected.
                useCache = false
            }

            // Update the show unpublished flag
            database.runInTransaction(Runnable {
                // Reset the unpublished articles flag
                TWXProjectActivity.project!!.showUnpublished = TWXReaderSettings.includeUnpublishedArticles()

                database.projectsDao()!!.insert(TWXProjectActivity.project)
            })

            // Check to see if this is a deep link
            var deepLink = activity.intent.getStringExtra("lastRecievedUrl")
            val data = activity.intent.data
            if (data != null) {
                // A URI on the intent takes precedence over the lastRecievedUrl extra.
                deepLink = activity.intent.getData()!!.toString()
            }
            // Only written when a link exists, so a previously stored link is kept otherwise.
            if (deepLink != null) TWXProjectActivity.project!!.lastRecievedUri = deepLink

            // Reset the entitlement token if the auto-logout flag set
            if (TWXProjectActivity.project!!.entitlementsAutoLogout) {
                // With the token cleared, later application calls send an empty entitlement token.
                TWXProjectActivity.project!!.entitlementToken = ""
                TWXCacheKit.clearWebCache()
            }

            // Saved again so the deep link and token changes made after the transaction are
            // stored.
            database.projectsDao()!!.insert(TWXProjectActivity.project)
        }

        return TWXProjectActivity.project
    }

    override fun onResult(result: Any?) {
        try {
            // Perform startup tasks
            TWXTasks.performStartupTasks(activity.context!!, TWXProjectActivity.project)
        } catch (exception: Exception) {
            TWXLogger.error(exception)
        }

        // The stored project is used only when it exists, no reload was asked for and the
        // unpublished setting is unchanged; otherwise the server is queried.
        if (TWXProjectActivity.project != null && !reload && useCache) {
            // Load the project
            activity.onProjectLoaded()

            // First time app install
            activity.trackFirstTimeAppInstall()
        } else {
            // Retrieve the project information
            val callback = object : TWXRetroCallback<Void>() {
                override fun onResponse(code: Int, objectT: Void?) {
                    super.onResponse(code, objectT)
                    // 304 counts as success like 200. While the close dialog is open, nothing
                    // happens here; cancelling it loads the project instead.
                    if ((code == 200 || code == 304) && !activity.isCloseButtonClicked) {
                        // Load the project
                        activity.loadProject(false)
                    } else if (!activity.isCloseButtonClicked) {
                        activity.createErrorPopupView("ERROR CODE:$code")
                        activity.settingsButton!!.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(t: Throwable?) {
                    super.onFailure(t)
                    activity.settingsButton!!.visibility = View.VISIBLE

                    val message = t!!.message
                    // Matching is a case-insensitive substring test on the message text.
                    if (message?.uppercase(Locale.getDefault())?.contains("Invalid app key".uppercase(Locale.getDefault())) == true) {
                        activity.createErrorView(t.message, false, true)
                    } else if (message?.uppercase(Locale.getDefault())?.contains("This app is not licensed".uppercase(Locale.getDefault())) == true) {
                        activity.createErrorView(t.message, true, true)
                    } else if (TWXProjectActivity.project != null) {
                        // A stored project takes priority over the deactivated and expired
                        // messages below, which show only when no project exists.
                        activity.onProjectLoaded()
                    } else if (message?.uppercase(Locale.getDefault())?.contains("Account is deactivated".uppercase(Locale.getDefault())) == true) {
                        activity.createErrorPopupView("Account is deactivated")
                    } else if (message?.uppercase(Locale.getDefault())?.contains("Account is expired".uppercase(Locale.getDefault())) == true) {
                        activity.createErrorPopupView("Account is expired")
                    } else {
                        TWXLogger.error(t as Exception?)
                        activity.createErrorPopupView(t.message)
                    }
                }
            }
            // Without a stored project, the activity's projectId is sent with an empty token.
            if (TWXProjectActivity.project == null) {
                // Pull the project without the entitlement token
                ApplicationCalls.application(activity.context, activity.projectId, "", useCache, callback)
            } else {
                // Pull the project using the entitlement token
                ApplicationCalls.application(activity.context, TWXProjectActivity.project!!.id, TWXProjectActivity.project!!.entitlementToken, useCache, callback)
            }
        }
    }
}
