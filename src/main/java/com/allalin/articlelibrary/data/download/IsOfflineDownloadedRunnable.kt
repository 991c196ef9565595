/*
 * Reuses the entry scan of the size check and answers through the callback on the running thread.
 * An entry counts as pending when its content is missing on disk or any of its images is absent
 * from the image cache.
 */
package com.allalin.articlelibrary.data.download

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger

/**
 * Reports true when every item of the collections is downloaded and all their images are cached.
 */
open class IsOfflineDownloadedRunnable(
    private val manager: TWXDownloadManager.TWXJobManager,
    private val collections: Array<TWXCollection>,
    private val project: TWXProject,
    private val callback: TWXCallbackWithResult<Boolean>
) : Runnable {

    override fun run() {
        val downloaded = try {
            // none returns true for an empty list, so collections without items report as
            // downloaded.
            TWXDownloadOfflineJob.entries(manager.appcontext, project, collections).none { it.isPending }
        } catch (e: Exception) {
            // Any failure reads as "not downloaded", so the callback still receives a value.
            TWXLogger.error(e)
            false
        }
        callback.callback(downloaded)
    }
}
