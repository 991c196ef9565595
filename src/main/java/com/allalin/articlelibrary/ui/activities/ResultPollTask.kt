package com.allalin.articlelibrary.ui.activities

import android.os.Handler
import androidx.lifecycle.Lifecycle
import com.allalin.articlelibrary.kits.TWXActivityKit
import java.util.Timer
import java.util.TimerTask

/**
 * Waits, on the main thread, until the launcher is back in front after the root screen closed without reloading,
 * then stops its offline download and closes it. Cancels its timer when done or when the launcher is gone.
 */
internal class ResultPollTask(private val callback: ActivityResultCallback, private val handler: Handler, private val timer: Timer) : TimerTask() {
    override fun run() {
        handler.post {
            val activity = callback.activity
            if (activity.isFinishing || activity.isDestroyed) {
                timer.cancel()
            } else if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                timer.cancel()
                activity.stopDownloadingOffline()
                TWXActivityKit.finishWithMessage(2, activity)
            }
        }
    }
}
