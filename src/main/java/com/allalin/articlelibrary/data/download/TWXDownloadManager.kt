/*
 * Coordinates article, offline-collection, project-resource and search-database downloads behind
 * one lazily created job manager. Article jobs are kept in a map keyed by the caller's tag. Each
 * runs either one at a time on a dedicated handler thread or, for offline downloads, in parallel
 * on a fixed thread pool. Resource and search-database runs are started by messages put at the
 * front of that same handler queue, and their events are fanned out to listener lists that are
 * cleared once a run returns. Offline collection jobs are keyed by the single collection's id, or
 * by the project id when several collections are given, and a task that reposts itself on the
 * handler thread closes article jobs that have stayed paused too long.
 */
package com.allalin.articlelibrary.data.download

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.ArrayMap

import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.jobs.TWXDownloadArticleJob
import com.allalin.articlelibrary.data.download.jobs.TWXDownloadProjectResourceJob
import com.allalin.articlelibrary.data.download.jobs.TWXSearchDBDownloadJob
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger

import java.net.SocketException
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TWXDownloadManager {

    private var jobManager: IJobManager? = null
    /**
     * Creates the manager on the first call from the application context, so a null context fails
     * only on that first call. Every later call returns the same instance and ignores its
     * argument.
     */
    @JvmStatic
    fun getJobManager(context: Context?): IJobManager? {
        if (jobManager == null) {
            jobManager = TWXJobManager(context!!.applicationContext)
        }
        return jobManager
    }

    class TWXJobManager(internal val appcontext: Context) : IJobManager {

        /**
         * Keyed by download id (a collection id or a project id). An entry is removed when its
         * job's completion callback fires or when stopDownloadingCollections matches it;
         * isDownloadingProject and getDownloadStatus read it.
         */
        private val offlineJobs = ArrayMap<String, TWXDownloadOfflineJob>()
        /**
         * Keyed by the caller's tag. A tag that is already present keeps its existing job, so the
         * arguments of a repeated downloadArticle call for that tag are not used.
         */
        private val articleJobs = ArrayMap<String, TWXDownloadArticleJob>()
        /**
         * Copy-on-write lists let the fan-out loops below iterate while other threads add
         * listeners through addResourceJob or addSearchDatabaseJob.
         */
        private val resourceJobListeners = CopyOnWriteArrayList<IProjectResourcesDownloadListener>()
        private val searchJobListeners = CopyOnWriteArrayList<IProjectResourcesDownloadListener>()

        /**
         * One thread runs every queued article download, resource run, search-database run and
         * cleanup pass in turn, so a long article download delays a resource request posted after
         * it starts.
         */
        private val handlerThread = HandlerThread("twixl-downloader")
        private val downloadprojectResourceJob: TWXDownloadProjectResourceJob
        private val searchDbDownloadJob: TWXSearchDBDownloadJob
        private val handler: Handler
        /**
         * The pool is sized at twice this value, so 4 cores give 8 threads. Changing it affects
         * only pools created afterwards.
         */
        var numberOfCores = Runtime.getRuntime().availableProcessors()
        /**
         * Replaced by a new pool when startDownloadingCollections finds it shut down, because
         * stopDownloadingCollections calls shutdownNow on it.
         */
        private var threadPoolExecutor: ThreadPoolExecutor

        companion object {
            /**
             * Bundle keys and message codes that download() receives through the handler, or
             * directly from pool tasks.
             */
            private const val TAG_NAME = "tag_name"
            private const val PROJECT_ID = "projectId"
            private const val START_ARTICLE_DOWNLOAD = 1
            private const val START_RESOURCE_DOWNLOAD = 2
            private const val START_DATABASE_DOWNLOAD = 3
        }

        init {
            // The thread must be started before its looper is handed to the Handler below.
            handlerThread.start()
            threadPoolExecutor = initializeThreadPool()
            // Forwards each event from the resource job to every listener registered at that
            // moment.
            downloadprojectResourceJob = TWXDownloadProjectResourceJob(appcontext, object : IProjectResourcesDownloadListener{
                override fun onError(responseCode: Int, error: Throwable?) {
                    for (resourceJobListener in resourceJobListeners){
                        resourceJobListener.onError(responseCode, error)
                    }
                }

                override fun onProgress(progress: Int) {
                    for (resourceJobListener in resourceJobListeners){
                        resourceJobListener.onProgress(progress)
                    }
                }

                override fun onNothingChanged() {
                    for (resourceJobListener in resourceJobListeners){
                        resourceJobListener.onNothingChanged()
                    }
                }
            })
            // Forwards each search-database event to every registered search listener, in the same
            // way as the resource adapter.
            searchDbDownloadJob = TWXSearchDBDownloadJob(appcontext, object : IProjectResourcesDownloadListener{
                override fun onError(responseCode: Int, error: Throwable?) {
                    for (searchJobListener in searchJobListeners){
                        searchJobListener.onError(responseCode, error)
                    }
                }

                override fun onProgress(progress: Int) {
                    for (searchJobListener in searchJobListeners){
                        searchJobListener.onProgress(progress)
                    }
                }

                override fun onNothingChanged() {
                    for (searchJobListener in searchJobListeners){
                        searchJobListener.onNothingChanged()
                    }
                }
            })
            // Turns each queued message back into a download() call on the handler thread. Offline
            // article downloads skip this queue.
            handler = object : Handler(handlerThread.looper) {
                override fun handleMessage(msg: Message) {
                    download(msg.what, msg.data.getString(TAG_NAME), msg.data.getString(PROJECT_ID))
                }
            }

            // Periodically stop article jobs that are paused.
            var timeBetweenCleanUps: Long = 300000 // 5 minutes
            // Runs on the handler thread between downloads and posts itself again after each pass,
            // also after a pass that throws.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    try {
                        TWXLogger.debug("Cleaning up paused download jobs")
                        if (articleJobs.size > 0) {
                            for ((key, value) in articleJobs) {
                                if (value != null && value.isPaused()) {
                                    // A job paused at time T is closed at the first pass after T +
                                    // 300000 ms. Passes run every five minutes, so a job can stay
                                    // paused for up to about ten minutes.
                                    if (value.getLastPauseTime() != null && value.getLastPauseTime()!!.time + timeBetweenCleanUps < Date().time) {
                                        stopArticle(key)
                                    }
                                }
                            }
                        }
                    } catch (ex:Exception){
                    } finally {
                        handler.postDelayed(this, timeBetweenCleanUps)
                    }
                }
            }, timeBetweenCleanUps)
        }

        /**
         * The job is registered while holding the manager's lock, and then started. The lock is
         * released before the download starts, so a long download never blocks other
         * registrations.
         */
        override fun downloadArticle(
            tag: String,
            project: TWXProject,
            collection: TWXCollection,
            item: TWXContentItem,
            isDownloadOffline: Boolean
        ) {
            synchronized(this) {
                try {
                    if (!articleJobs.containsKey(tag)) {
                        val articleDownloadJob = TWXDownloadArticleJob(
                            appcontext,
                            tag,
                            project,
                            collection,
                            item,
                            isDownloadOffline
                        )
                        articleJobs.put(tag, articleDownloadJob)
                    }
                } catch (ex : Exception){}

            }
            try{
                val msg = Message()
                msg.what = START_ARTICLE_DOWNLOAD
                val bundle = Bundle()
                bundle.putString(TAG_NAME, tag)
                msg.setData(bundle)
                // Non-offline jobs wait on the handler thread and run one at a time. Offline jobs
                // run in parallel on the pool. When the pool is shut down, the job stays in
                // articleJobs but is not started.
                if (!isDownloadOffline) {
                    handler.sendMessage(msg)
                } else {
                    if (!threadPoolExecutor.isShutdown && !threadPoolExecutor.isTerminated) {
                        threadPoolExecutor.execute(object : Runnable {
                            override fun run() {
                                // this will create an inner class to hold the TAG Name
                                download(START_ARTICLE_DOWNLOAD, tag, project.getId())
                            }
                        })
                    }
                }
            }catch (ex:Exception){}


        }

        /**
         * A paused job stays in the map, so isDownloadingArticle returns false for it and the
         * periodic cleanup closes it later.
         */
        override fun pauseArticle(tag: String) {
            val articleDownloadJob = articleJobs[tag]
            articleDownloadJob?.pause()
        }

        /**
         * Closes the job first, then removes it under the same lock that downloadArticle takes to
         * insert it. Unknown tags are ignored.
         */
        override fun stopArticle(tag: String) {
            val articleDownloadJob = articleJobs[tag]
            if (articleDownloadJob != null) {
                articleDownloadJob.close()
                try {
                    synchronized(this) { articleJobs.remove(tag) }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Stops every job whose item has the same id as the given item. A null job or item never
         * matches, because the safe call yields null.
         */
        override fun stopArticle(item: TWXContentItem) {
            try {
                for ((key, value) in articleJobs) {
                    try {
                        if (value?.getItem()?.getId() == item.getId()) {
                            stopArticle(key)
                        }
                    } catch (e: NullPointerException) {
                        TWXLogger.error(e)
                    }
                }
            } catch (ex: Exception) {
            }
        }

        /**
         * Iterates over a copy of the map, so the removals that stopArticle makes do not disturb
         * the loop.
         */
        override fun stopArticles(collection: TWXCollection) {
            try {
                for ((key, value) in ArrayMap(articleJobs)) {
                    try {
                        if (value?.getCollection()?.getId() == collection.getId()) {
                            stopArticle(key)
                        }
                    } catch (e: NullPointerException) {
                    }
                }
            } catch (ex: Exception) {
            }
        }

        /**
         * Matches jobs by project id over a copy of the map. A job whose project lookup throws is
         * skipped.
         */
        override fun stopArticles(project: TWXProject) {
            try {
                for ((key, value) in ArrayMap(articleJobs)) {
                    if (value != null) {
                        try {
                            if (value.getProject().getId() == project.getId()) {
                                stopArticle(key)
                            }
                        } catch (ex: Exception) {
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }

        /**
         * True for any registered job that is not paused, including one that is queued but not yet
         * running.
         */
        override fun isDownloadingArticle(id: String): Boolean {
            val articleDownloadJob = articleJobs[id]
            return articleDownloadJob != null && !articleDownloadJob.isPaused()
        }

        /**
         * Returns the tag at once, while the job is created on an IO coroutine.
         * isDownloadingProject can therefore still be false right after this returns. For example,
         * one collection "c1" gives the tag "c1", and two collections give the project id.
         */
        override fun startDownloadingCollections(
            project: TWXProject,
            collections: Array<TWXCollection>
        ): String {
            val tag: String
            tag = if (collections.size == 1) {
                collections[0].getId()
            } else {
                project.getId()
            }
            CoroutineScope(Dispatchers.IO).launch {
                // A second request for a tag that already has a job is ignored, so the two
                // downloads do not run side by side.
                if (offlineJobs[tag] == null) {
                    val offlineJob = TWXDownloadOfflineJob(appcontext)
                    offlineJobs[tag] = offlineJob
                    if (threadPoolExecutor.isShutdown) {
                        threadPoolExecutor = initializeThreadPool()
                    }
                    offlineJob.start(tag, project, collections, object : TWXCallback {
                        override fun callback() {
                            try {
                                // Removing the entry when the job completes lets the same tag
                                // start again later.
                                offlineJobs.remove(tag)
                            } catch (ex: ArrayIndexOutOfBoundsException) {
                            }
                        }
                    })
                }
            }
            return tag
        }

        override fun stopDownloadingCollections(
            project: TWXProject,
            collections: Array<TWXCollection>
        ) {
            // shutdownNow drops queued offline article tasks and interrupts the running ones for
            // every project, not only this one. After this, later offline downloadArticle calls
            // are not started until startDownloadingCollections creates a new pool.
            threadPoolExecutor.purge()
            threadPoolExecutor.shutdownNow()
            try {
                stopArticles(project)
                val collectionDownloadId = if (collections.size == 1) {
                    collections[0].getId()
                } else {
                    project.getId()
                }
                // Matches jobs by their own download id, which is derived the same way as in
                // startDownloadingCollections, and then stops each given collection's article
                // jobs.
                for (i in offlineJobs.size - 1 downTo 0) {
                    val offlineJob = offlineJobs.valueAt(i)
                    if (offlineJob != null && offlineJob.getDownloadId() == collectionDownloadId) {
                        offlineJobs.remove(collectionDownloadId)
                        offlineJob.stopCollectionDownload(collectionDownloadId)
                        for (collection in collections) {
                            stopArticles(collection)
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }

        /**
         * Core size equals maximum size and the queue is unbounded, so extra tasks wait in the
         * queue instead of being rejected. The 60-second keep-alive applies only to threads above
         * the core size, and there are none.
         */
        protected fun initializeThreadPool(): ThreadPoolExecutor {
            return ThreadPoolExecutor(numberOfCores * 2, numberOfCores * 2,
                60L, TimeUnit.SECONDS,
                LinkedBlockingQueue<Runnable>())
        }

        /**
         * Returns the download id at once and runs the check on a one-off thread. Calling shutdown
         * right after execute still lets the submitted task finish, and then the thread ends.
         */
        override fun canOfflineDownload(
            project: TWXProject,
            collections: Array<TWXCollection>,
            callbackCompletion: TWXCallbackWithResult<TWXOfflineInfo?>
        ): String? {
            val downloadId: String
            downloadId = if (collections.size == 1) {
                collections[0].getId()
            } else {
                project.getId()
            }
            val executor = Executors.newSingleThreadExecutor()
            executor.execute(
                object : CanOfflineDownloadRunnable(this, collections, project, downloadId, callbackCompletion) {

                }
            )
            executor.shutdown()
            return downloadId
        }

        /**
         * Runs the check on its own one-off thread and reports the result through the callback.
         * The call does not block.
         */
        override fun isOfflineDownloaded(
            project: TWXProject,
            collections: Array<TWXCollection>,
            callback: TWXCallbackWithResult<Boolean>)
        {
            val executor = Executors.newSingleThreadExecutor()
            executor.execute(
                object : IsOfflineDownloadedRunnable(this, collections, project, callback) {

                }
            )
            executor.shutdown()

        }

        /**
         * For each item, this looks up its target collection and works out whether all of that
         * collection's articles and images are available locally. It saves only the collections
         * whose flag changes. The callback runs on an IO thread, and it gets an empty list when
         * contentItems is null.
         */
        override fun resetCollectionOfflineValues(
            project: TWXProject,
            contentItems: List<TWXContentItem?>?,
            callbackCompletion: TWXCallbackWithResult<List<TWXContentItem>>
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                val returnedAffectedItems: MutableList<TWXContentItem> = ArrayList()
                val context = appcontext
                val db = TWXDatabaseHelper.getDatabase(context)
                if (contentItems != null) {
                    for (contentItem in contentItems) {
                        val collectionsDao = db?.collectionsDao()
                        val collection: TWXCollection? = collectionsDao!!
                            .getById(contentItem?.getTargetCollectionId())
                        if (collection != null) {
                            // Size of an article that still has to be downloaded
                            var articlesOffline = 0L
                            // Number of images that are not in the cache
                            var imagesOffline = 0
                            val itemsOfCollection = db!!.itemDao()!!
                                .getAllFromCollectionId(project.getId(), collection.getId())
                            // Downloaded items reset the article size and are skipped. The scan
                            // stops at the first item that still has content to fetch. For
                            // example, [downloaded, not downloaded with size 2048] ends with
                            // articlesOffline = 2048.
                            for (iContentItem in itemsOfCollection!!) {
                                val dbArticleSize = db.itemDao()!!
                                    .getContentSize(iContentItem!!.getTargetId())
                                if (iContentItem.isDownloaded(context)) {
                                    articlesOffline = 0L
                                    continue
                                }
                                articlesOffline = if (iContentItem.getHasContent()) dbArticleSize else 0L
                                if (articlesOffline != 0L) {
                                    break
                                }
                                // Images are checked only for items that are not downloaded and
                                // have no content size. Each image that is not cached adds one to
                                // imagesOffline, and that count carries over between items.
                                if (iContentItem.getImageLibrary() != null) {
                                    for ((_, value) in iContentItem.getImageLibrary()!!) {
                                        if (value != null && value.length > 0) {
                                            // Only succeeds when the image is already cached
                                            try {
                                                // The OFFLINE policy makes the load read only from
                                                // the cache, so an image that is not cached makes it
                                                // throw.
                                                Picasso.get()
                                                    .load(value)
                                                    .networkPolicy(NetworkPolicy.OFFLINE)
                                                    .get()
                                            } catch (ex: Exception) {
                                                // Image is not available offline
                                                imagesOffline++
                                            }
                                        }
                                    }
                                }
                                if (imagesOffline != 0) {
                                    break
                                }
                            }
                            // The collection is written only when its flag changes. For example,
                            // isOffline true with articlesOffline 2048 becomes false, is saved,
                            // and the triggering item is returned.
                            if (collection.isOffline() != (articlesOffline == 0L && imagesOffline == 0)) {
                                collection.setOffline(articlesOffline == 0L && imagesOffline == 0)
                                db.collectionsDao()!!.insert(collection)
                                returnedAffectedItems.add(contentItem!!)
                            }
                        }
                    }
                }
                callbackCompletion.callback(returnedAffectedItems)
            }
        }

        /**
         * The listener is added even while a run is in progress, so it gets that run's remaining
         * events. The message goes to the front of the queue, ahead of pending article downloads,
         * but it still waits for the task currently on the handler thread.
         */
        override fun addResourceJob(projectId: String, listener: IProjectResourcesDownloadListener) {
            resourceJobListeners.add(listener)
            try{
                if (!downloadprojectResourceJob.isRunning()) {
                    //post in queue
                    val msg = Message()
                    msg.what = START_RESOURCE_DOWNLOAD
                    val bundle = Bundle()
                    bundle.putString(PROJECT_ID, projectId)
                    msg.data = bundle
                    handler.sendMessageAtFrontOfQueue(msg)
                }
            } catch (ex:Exception){}
        }

        /**
         * Reports only the resource job's own state. A request that is still queued is not
         * counted.
         */
        override fun isResourceJobRunning(): Boolean {
            return downloadprojectResourceJob.isRunning()
        }

        /**
         * Works like addResourceJob, but for the search database job and its own listener list.
         */
        override fun addSearchDatabaseJob(projectId: String, listener: IProjectResourcesDownloadListener) {
            searchJobListeners.add(listener)
            try{
                if (!searchDbDownloadJob.isRunning()) {
                    //post in queue
                    val msg = Message()
                    msg.what = START_DATABASE_DOWNLOAD
                    val bundle = Bundle()
                    bundle.putString(PROJECT_ID, projectId)
                    msg.setData(bundle)
                    handler.sendMessageAtFrontOfQueue(msg)
                }
            }catch (ex:Exception){}
        }

        /**
         * Reports only the search database job's own state. A queued request is not counted.
         */
        override fun isSearchJobRunning(): Boolean {
            return searchDbDownloadJob.isRunning()
        }

        /**
         * True from the moment the coroutine in startDownloadingCollections registers the job
         * until its completion callback or a stop removes it.
         */
        override fun isDownloadingProject(id: String): Boolean {
            return offlineJobs[id] != null
        }

        /**
         * Runs on the handler thread for queued messages and on pool threads for offline articles.
         * For a given tag, only the job registered under that tag is run.
         */
        private fun download(what: Int, tag: String?, projectId: String?) {
            if (what == START_ARTICLE_DOWNLOAD) {
                try {
                    val articleDownload = articleJobs.get(tag)
                    if (articleDownload != null) {
                        try {
                            articleDownload.run()
                        } catch (s : SocketException) {

                        }
                        catch (ex: Exception) {
                            TWXLogger.error(ex)
                        }
                        finally {
                            // Only finished jobs are removed. A paused or failed job stays
                            // registered, so a later downloadArticle with the same tag reuses and
                            // restarts it.
                            if (articleDownload.isFinished() && articleJobs.count() > 0) {
                                synchronized(this) { articleJobs.remove(tag) }
                            }
                        }
                    }
                } catch (ex : Exception){
                }
            } else if (what == START_RESOURCE_DOWNLOAD) {
                // The listeners are cleared after run returns, so each registered listener hears
                // about one run only. A later request must register again.
                if (!downloadprojectResourceJob.isRunning()) {
                    downloadprojectResourceJob.run(projectId!!)
                    resourceJobListeners.clear()
                }
            } else if(what == START_DATABASE_DOWNLOAD) {
                if (!searchDbDownloadJob.isRunning()) {
                    searchDbDownloadJob.run(projectId!!)
                    searchJobListeners.clear()
                }
            }
        }

        /**
         * Returns the offline job's progress map. It returns null when the id is null or no
         * offline job is registered for it.
         */
        override fun getDownloadStatus(id: String?): Map<String, Any>? {
            return if (id != null && offlineJobs.get(id) != null) {
                offlineJobs.get(id)!!.getDownloadProgress()
            } else {
                null
            }
        }

    }

}
