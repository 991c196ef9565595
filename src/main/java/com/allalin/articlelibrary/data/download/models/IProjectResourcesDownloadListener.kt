package com.allalin.articlelibrary.data.download.models

/**
 * Progress of a project-level download (resources package or search database).
 */
interface IProjectResourcesDownloadListener {
    fun onError(responseCode: Int, error: Throwable?)
    fun onProgress(progress: Int)
    fun onNothingChanged()
}
