package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.download.TWXDownloadManager

internal class DownloadSearchDatabaseTask(private val activity: TWXProjectActivity) {
    /**
     * Creates a download search database job and adds it to the job manager of the [TWXDownloadManager].
     */
    fun run() {
        // Needs a context and a loaded project; each !! throws if either is null.
        val jobManager = TWXDownloadManager.getJobManager(activity.context!!)
        val id = TWXProjectActivity.project!!.id
        jobManager!!.addSearchDatabaseJob(id, DownloadSearchDatabaseListener(this))
    }
}
