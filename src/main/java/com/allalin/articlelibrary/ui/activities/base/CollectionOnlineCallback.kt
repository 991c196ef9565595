/*
 * Takes the offline info for a collection, copies its size figures onto the collection activity,
 * then decides the next step on the UI thread. If maxSize is zero or negative, offline mode is
 * turned off. If nothing remains to fetch, the download completes at once. Otherwise the progress
 * fragment is updated and the job manager starts downloading. An error either puts the progress
 * fragment into its no-space state and logs the message, or displays the message. In both error
 * cases offline mode is turned off.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment

class CollectionOnlineCallback(val query: CollectionOnlineQuery) : TWXCallbackWithResult<TWXOfflineInfo?> {

    override fun callback(result: TWXOfflineInfo?) {

        // result must not be null: the !! throws here, before anything is posted to the UI thread.
        query.collectionActivity.totalSizeToDownload = result!!.totalSize
        query.collectionActivity.sizeDownloaded = result.totalSize - result.toDownload
        query.collectionActivity.offlineZipFiles = result.fileSizes
        query.collectionActivity.offlineImages = result.imageSizes

        query.activity.runOnUiThread {
            if (result.throwable == null) {
                if (result.maxSize <= 0) {
                    query.collectionActivity.renewCollectionOffline(false)
                    query.collectionActivity.onDownloadOfflineComplete(query.downloadId)
                } else if (result.toDownload == 0.toLong() && result.articleCount == 0) {
                    query.collectionActivity.removeLoadingFragment(query.downloadId)
                    query.collectionActivity.renewCollectionOffline(true)
                    query.collectionActivity.onDownloadOfflineComplete(query.downloadId)
                } else {
                    // A cancelled download starts no job and leaves the progress fragment
                    // untouched.
                    if (!query.collectionActivity.isDownloadCancelled) {
                        val bundle = query.collectionActivity.firstBundleProgressFragment(
                            query.collection,
                            query.collectionActivity.contentItem
                        )
                        val fragment =
                            query.collectionActivity.supportFragmentManager.findFragmentByTag(query.downloadId) as TWXDownloadProgressFragment?
                        fragment?.setTotalToDownload(bundle)
                        val jobManager = query.collectionActivity.context?.let { TWXDownloadManager.getJobManager(it)!! }
                        jobManager?.startDownloadingCollections(query.project, arrayOf(query.collection))
                    }
                }
            } else if (result.throwable?.message == "ERROR_NOT_ENOUGH_SPACE") {
                val fragment =
                    query.collectionActivity.supportFragmentManager.findFragmentByTag(query.downloadId) as TWXDownloadProgressFragment?
                fragment?.setNoSpaceLeftError(query.collectionActivity.totalSizeToDownload)
                val error = query.collectionActivity.resources.getString(
                    R.string.offline_monolithic_no_space,
                    TWXDiskUsageKit.readableFileSize(result.totalSize)
                )
                TWXLogger.error(error)
                query.collectionActivity.renewCollectionOffline(false)
            } else {
                query.collectionActivity.displayError(result.throwable?.message)
                query.collectionActivity.renewCollectionOffline(false)
            }
        }

    }

}
