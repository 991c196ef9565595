package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Asks the job manager whether the collection can be downloaded offline; the answer goes to
 * [CollectionOnlineCallback].
 */
class CollectionOnlineQuery(
    val collectionActivity: TWXBaseCollectionActivity,
    val activity: Activity,
    val downloadId: String,
    val collection: TWXCollection,
    val project: TWXProject
) : Runnable {

    override fun run() {
        TWXDownloadManager.getJobManager(activity)!!.canOfflineDownload(project, arrayOf(collection), CollectionOnlineCallback(this))
    }
}
