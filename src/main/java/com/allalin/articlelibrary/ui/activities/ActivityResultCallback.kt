package com.allalin.articlelibrary.ui.activities

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import java.util.Timer

/**
 * The `ActivityResultCallback` is executed when the [TWXProjectActivity] handles the activity
 * results.
 */
internal class ActivityResultCallback
/**
 * Constructs a new `ActivityResultCallback`.
 *
 * @param activity the [TWXProjectActivity].
 * @param resultCode    the result code of the activity.
 * @param resultActivity final activity.
 */
(internal val activity: TWXProjectActivity, private val resultCode: Int, private val resultActivity: Activity) : RoomCallback<Any> {
    // Failures are ignored, leaving project at its previous value.
    override fun executeQuery(database: TWXDatabase): Any? {
        // Retrieve the project from the database
        try {
            TWXProjectActivity.project = database.projectsDao()!!.getProjectById(activity.projectId)
        } catch (exception: Exception) {
            //Ignore
        }

        return TWXProjectActivity.project
    }

    override fun onResult(result: Any?) {
        // Determine how to handle the result code
        when (resultCode) {
            Activity.RESULT_OK -> {
                // Load the project
                activity.loadProjectConfiguration(true)

                // Both are reset only after a successful result.
                activity.needsEntitlementRecall = false
                activity.viewOfflineDisplayedStatus = -1
            }
            // 400 closes the project only in reviewer mode; otherwise it is treated like any other
            // code.
            TWXActivityKit.RESULT_ERROR -> // Determine if the reader is in reviewer mode
                if (TWXReaderSettings.isReviewerMode()) {
                    // Close the project activity
                    TWXActivityKit.finishWithMessage(2, activity.context!!)

                    // Stop the offline downloads
                    activity.stopDownloadingOffline()
                } else {
                    val handler = Handler(Looper.getMainLooper())
                    val timer = Timer()
                    // First run after 500 ms, then every 500 ms; the timer is passed along so the
                    // task holds the timer it runs on, and the handler targets the main thread.
                    timer.schedule(ResultPollTask(this, handler, timer), 500, 500)
                }
            else -> {
                val handler = Handler(Looper.getMainLooper())
                val timer = Timer()
                // Same polling as the non-reviewer 400 case.
                timer.schedule(ResultPollTask(this, handler, timer), 500, 500)
            }
        }
    }
}
