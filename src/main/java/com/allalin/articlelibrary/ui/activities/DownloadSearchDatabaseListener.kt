/*
 * Logs how the search database download ends: failures with their response code, completion, and
 * an unchanged database.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.kits.core.TWXLogger

/** Follows the download of the project's full-text search database. */
internal class DownloadSearchDatabaseListener(private val task: DownloadSearchDatabaseTask) : IProjectResourcesDownloadListener {
    override fun onError(responseCode: Int, error: Throwable?) {
        TWXLogger.error("Search database download failed ($responseCode)", error)
    }

    override fun onProgress(progress: Int) {
        // Only the value 100 is logged; lower progress values pass silently.
        if (progress == 100) TWXLogger.info("Search database downloaded")
    }

    override fun onNothingChanged() {
        TWXLogger.info("Search database is up to date")
    }
}
