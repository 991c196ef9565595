/*
 * Declares the download operations. Article jobs can be addressed by tag, or by item, collection
 * or project. Offline downloads of collection sets are started with a returned String. Size and
 * completion checks answer through callbacks. The project-level resource and search database jobs
 * each expose a running flag. The two single-collection overloads are default methods, so an
 * implementation only handles the array forms.
 */
package com.allalin.articlelibrary.data.download

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Queues and tracks the article, offline collection, resource and search database downloads.
 */
interface IJobManager {
    /**
     * The offline job passes its own "offline_<downloadId>_<itemId>" tag here and then waits for
     * article updates carrying that same tag, so the job created must push its updates under this
     * tag.
     */
    fun downloadArticle(tag: String, project: TWXProject, collection: TWXCollection, item: TWXContentItem, isDownloadOffline: Boolean)
    fun pauseArticle(tag: String)
    fun stopArticle(tag: String)
    fun stopArticle(item: TWXContentItem)
    fun stopArticles(collection: TWXCollection)
    fun stopArticles(project: TWXProject)
    fun isDownloadingArticle(id: String): Boolean
    /**
     * Returns a String identifying the started download.
     */
    fun startDownloadingCollections(project: TWXProject, collections: Array<TWXCollection>): String
    /**
     * Wraps the one collection in a one-element array and delegates to the array form.
     */
    fun startDownloadingCollections(project: TWXProject, collection: TWXCollection): String =
        startDownloadingCollections(project, arrayOf(collection))
    fun stopDownloadingCollections(project: TWXProject, collections: Array<TWXCollection>)
    fun stopDownloadingCollections(project: TWXProject, collection: TWXCollection) =
        stopDownloadingCollections(project, arrayOf(collection))
    /**
     * The answer arrives through the callback. As CanOfflineDownloadRunnable shows, a failure is
     * carried in the info's throwable rather than skipping the callback.
     */
    fun canOfflineDownload(project: TWXProject, collections: Array<TWXCollection>, callbackCompletion: TWXCallbackWithResult<TWXOfflineInfo?>): String?
    fun isOfflineDownloaded(project: TWXProject, collections: Array<TWXCollection>, callback: TWXCallbackWithResult<Boolean>)
    fun resetCollectionOfflineValues(project: TWXProject, contentItems: List<TWXContentItem?>?, callbackCompletion: TWXCallbackWithResult<List<TWXContentItem>>)
    /**
     * Resource and search database downloads are separate jobs, each checked through its own
     * isRunning query below.
     */
    fun addResourceJob(projectId: String, listener: IProjectResourcesDownloadListener)
    fun isResourceJobRunning(): Boolean
    fun addSearchDatabaseJob(projectId: String, listener: IProjectResourcesDownloadListener)
    fun isSearchJobRunning(): Boolean
    fun isDownloadingProject(id: String): Boolean
    fun getDownloadStatus(id: String?): Map<String, Any>?
}
