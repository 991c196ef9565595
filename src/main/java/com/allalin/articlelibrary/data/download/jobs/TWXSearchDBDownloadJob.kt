/*
 * Follows the same blocking pattern as the resource job, but without an ETag. Each run downloads
 * the whole database into a ".part" file next to the target and then replaces the target. running
 * is true only while run executes, and errors go to onError with code -1.
 */
package com.allalin.articlelibrary.data.download.jobs

import android.content.Context
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import java.io.File

/**
 * Downloads the project's full-text search database (SQLite, table search_index) to the path the
 * search reads.
 */
class TWXSearchDBDownloadJob(
    private val context: Context,
    private val listener: IProjectResourcesDownloadListener
) {
    @Volatile private var running = false

    fun isRunning(): Boolean = running

    fun run(projectId: String) {
        running = true
        val target = TWXDatabaseHelper.getSearchDBPath(context, projectId)
        // The part file sits in the target's directory, so the rename normally succeeds; the copy
        // fallback overwrites the target.
        val part = File(target.path + ".part")
        try {
            val url = TWXRetrofitBase.getApi(TWXReaderSettings.applicationId()) + "download/search/" + projectId
            var last = -1
            // Error answers throw into the catch, so only completed downloads reach the rename.
            TWXDownloadArticleJob.fetch(context, url, part, null, { false }) { progress ->
                if (progress != last && progress < 100) {
                    last = progress
                    listener.onProgress(progress)
                }
            }
            // The target is replaced only after a full download, so a failed download leaves the
            // previous database in place.
            if (!part.renameTo(target)) {
                part.copyTo(target, true)
            }
            listener.onProgress(100)
        } catch (e: Exception) {
            // -1 is passed as the code whatever the HTTP status was.
            listener.onError(-1, TWXRetrofitBase.readError(e))
        } finally {
            part.delete()
            running = false
        }
    }
}
