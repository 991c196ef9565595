/*
 * run blocks its thread and keeps running true for its duration. It fetches the package through
 * TWXDownloadArticleJob.fetch, sending an ETag read from a file in filesDir. A 304 answer reports
 * onNothingChanged. Otherwise the package is unpacked into the templates folder and the new ETag
 * is stored. Errors go to onError with code -1 and never leave run.
 */
package com.allalin.articlelibrary.data.download.jobs

import android.content.Context
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXFileKit
import java.io.File

/**
 * Downloads the project's resources package (the HTML templates) and unpacks it into the templates
 * folder. The package's ETag is kept, so an unchanged package reports onNothingChanged.
 */
class TWXDownloadProjectResourceJob(
    private val context: Context,
    private val listener: IProjectResourcesDownloadListener
) {
    @Volatile private var running = false

    fun isRunning(): Boolean = running

    fun run(projectId: String) {
        running = true
        val folder = File(TWXFileKit.templatesPath(context))
        val etagFile = File(context.filesDir, "resources_" + projectId.hashCode() + ".etag")
        val part = File(context.cacheDir, "resources_" + projectId.hashCode() + ".part")
        try {
            val url = TWXRetrofitBase.getApi(TWXReaderSettings.applicationId()) + "download/resources/" + projectId
            // The stored ETag is sent only while the folder exists, so a missing folder forces a
            // full download even if the ETag file remains.
            val etag = arrayOf(if (etagFile.exists() && folder.isDirectory) etagFile.readText() else null)
            var last = -1
            // This download cannot be stopped; the predicate is always false.
            val code = TWXDownloadArticleJob.fetch(context, url, part, etag, { false }) { progress ->
                // 100 is reported once the package is unpacked.
                if (progress != last && progress < 100) {
                    last = progress
                    listener.onProgress(progress)
                }
            }
            if (code == 304) {
                listener.onNothingChanged()
            } else {
                // unzip creates every directory its entries need, so the folder does not have to
                // survive deleteRecursive.
                TWXFileKit.createDirectory(folder.path)
                TWXFileKit.deleteRecursive(folder)
                TWXDownloadArticleJob.unzip(part, folder)
                // The ETag is stored only after a successful unpack. An answer without an ETag
                // deletes the old file, so the next run downloads in full.
                etag[0]?.let { etagFile.writeText(it) } ?: etagFile.delete()
                listener.onProgress(100)
            }
        } catch (e: Exception) {
            // -1 is passed as the code whatever the HTTP status was.
            listener.onError(-1, TWXRetrofitBase.readError(e))
        } finally {
            part.delete()
            running = false
        }
    }
}
