package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment

/**
 * Stores the offline size info on the activity, then on the UI thread either finishes, starts the
 * download or reports an error.
 */
class CollectionOnlineCallback(val outer: CollectionOnlineQuery) : TWXCallbackWithResult<TWXOfflineInfo?> {

    override fun callback(result: TWXOfflineInfo?) {

        outer.collectionActivity.totalSizeToDownload = result!!.totalSize
        outer.collectionActivity.sizeDownloaded = result.totalSize - result.toDownload
        outer.collectionActivity.offlineZipFiles = result.fileSizes
        outer.collectionActivity.offlineImages = result.imageSizes

        // Fragment and dialog work goes through runOnUiThread, so this callback may be invoked off
        // the main thread.
        outer.activity.runOnUiThread {
            if (result.throwable == null) {
                // A maxSize of zero or less ends the flow with offline mode off.
                if (result.maxSize <= 0) {
                    outer.collectionActivity.renewCollectionOffline(false)
                    outer.collectionActivity.onDownloadOfflineComplete(outer.downloadId)
                } else if (result.toDownload == 0.toLong() && result.articleCount == 0) {
                    // Nothing left to fetch and no articles: the collection is marked offline and
                    // completed without starting a download.
                    outer.collectionActivity.removeLoadingFragment(outer.downloadId)
                    outer.collectionActivity.renewCollectionOffline(true)
                    outer.collectionActivity.onDownloadOfflineComplete(outer.downloadId)
                } else {
                    // A cancel during the size check keeps the download from starting.
                    if (!outer.collectionActivity.isDownloadCancelled) {
                        val bundle = outer.collectionActivity.firstBundleProgressFragment(
                            outer.collection,
                            outer.collectionActivity.contentItem
                        )
                        val fragment =
                            outer.collectionActivity.supportFragmentManager.findFragmentByTag(outer.downloadId) as TWXDownloadProgressFragment?
                        fragment?.setTotalToDownload(bundle)
                        // With a null context no job manager is fetched and nothing is downloaded.
                        val jobManager = outer.collectionActivity.context?.let { TWXDownloadManager.getJobManager(it)!! }
                        jobManager?.startDownloadingCollections(outer.project, arrayOf(outer.collection))
                    }
                }
            } else if (result.throwable?.message == "ERROR_NOT_ENOUGH_SPACE") {
                // Matched on the exact message text; the progress fragment shows the total needed
                // and offline mode is turned off.
                val fragment =
                    outer.collectionActivity.supportFragmentManager.findFragmentByTag(outer.downloadId) as TWXDownloadProgressFragment?
                fragment?.setNoSpaceLeftError(outer.collectionActivity.totalSizeToDownload)
                val error = outer.collectionActivity.resources.getString(
                    R.string.offline_monolithic_no_space,
                    TWXDiskUsageKit.readableFileSize(result.totalSize)
                )
                // This error is only logged, not shown in a dialog, unlike the generic branch
                // below.
                TWXLogger.error(error)
                outer.collectionActivity.renewCollectionOffline(false)
            } else {
                // The message passed on may be null.
                outer.collectionActivity.displayError(result.throwable?.message)
                outer.collectionActivity.renewCollectionOffline(false)
            }
        }

    }

}
