/*
 * Scans the collections' items through TWXDownloadOfflineJob.entries and adds up their sizes into
 * one TWXOfflineInfo. It then compares the content still to fetch with the free-space limit from
 * the reader settings. The info goes to the callback on whatever thread runs this Runnable. A
 * failure while reading is stored in the info instead of being thrown, so the callback is called
 * exactly once on every path.
 */
package com.allalin.articlelibrary.data.download

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings

/**
 * Sizes what an offline copy of the collections needs against the free space, then reports a
 * [TWXOfflineInfo] (throwable "ERROR_NOT_ENOUGH_SPACE" when it does not fit).
 */
open class CanOfflineDownloadRunnable(
    private val manager: TWXDownloadManager.TWXJobManager,
    private val collections: Array<TWXCollection>,
    private val project: TWXProject,
    private val downloadId: String,
    private val callback: TWXCallbackWithResult<TWXOfflineInfo?>
) : Runnable {

    override fun run() {
        val info = TWXOfflineInfo()
        try {
            // totalSize counts the content size of every item, including items whose content is
            // already on disk.
            for (entry in TWXDownloadOfflineJob.entries(manager.appcontext, project, collections)) {
                info.totalSize += entry.size
                if (entry.isPending) {
                    // Only pending items get map entries. An item pending only for images records
                    // 0 content bytes, e.g. downloaded content plus 3 uncached images gives
                    // fileSizes 0 and imageSizes 3.
                    info.fileSizes!![entry.item.id] = if (entry.needsContent) entry.size else 0L
                    info.imageSizes!![entry.item.id] = entry.images.size
                }
                if (entry.needsContent) {
                    info.toDownload += entry.size
                    info.articleCount++
                }
            }
            info.maxSize = TWXReaderSettings.maxFreeSpace(manager.appcontext)
            if (info.maxSize > 0 && info.toDownload > info.maxSize) {
                info.throwable = Exception("ERROR_NOT_ENOUGH_SPACE")
            }
        } catch (e: Exception) {
            info.throwable = e
        }
        callback.callback(info)
    }
}
