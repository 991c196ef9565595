package com.allalin.articlelibrary.ui.activities

/**
 * The `OfflineDownloadCallback` handles the completion of the offline download.
 */
internal class OfflineDownloadCallback
/**
 * Constructs a new `OfflineDownloadCallback`.
 *
 * @param activity the [TWXProjectActivity].
 */
(private val activity: TWXProjectActivity) : Runnable {
    override fun run() {
        // Completion is recorded before offline downloading is switched off.
        activity.setDownloadCompleted()
        // Turn off the offline downloading
        activity.stopDownloadingOffline()
    }
}
