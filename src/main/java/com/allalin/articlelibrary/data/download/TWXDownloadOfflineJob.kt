/*
 * start blocks its calling thread. It scans the entries, records sizes and opens one tag per
 * pending item, then subscribes to article updates. Next it caches images, hands content to the
 * job manager and waits on a CountDownLatch. onDownloadArticleUpdate counts that latch down as
 * each open tag reaches a final stage. stopCollectionDownload, called from another thread, sets
 * stopped and drains the latch to release the wait. The size and progress maps are guarded by this
 * object's monitor, because start, the update callback and getDownloadProgress all touch them.
 * completion runs in finally whatever the outcome.
 */
package com.allalin.articlelibrary.data.download

import android.content.Context
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.util.concurrent.CountDownLatch

/**
 * Downloads collections for offline reading: caches each item's images, queues its content as an
 * offline article job ("offline_<downloadId>_<itemId>") and waits for all of them, then pushes
 * the offline completion. Progress is kept per item id.
 */
class TWXDownloadOfflineJob(private val context: Context) : TWXDownloadSubscribe.TWXDownloaderSubscriber {

    /**
     * Volatile: written by start and read by stopCollectionDownload and by update callbacks on
     * other threads.
     */
    @Volatile private var downloadId: String? = null
    @Volatile private var stopped = false
    @Volatile private var latch: CountDownLatch? = null
    /**
     * Keyed by item id and filled only for pending items; the three maps are copied under the lock
     * when read.
     */
    private val zipSizes = HashMap<String?, Long?>()
    private val imageSizes = HashMap<String?, Int?>()
    private val progress = HashMap<String?, Int>()
    /**
     * Tags still awaited. The latch starts at this set's size, and a tag is removed before its
     * single countdown, so a repeated final update for the same tag cannot count twice.
     */
    private val openTags = HashSet<String>()
    private var totalSize = 0L

    fun getDownloadId(): String? = downloadId

    fun start(tag: String, project: TWXProject, collections: Array<TWXCollection>, completion: TWXCallback) {
        // Set first because every tag built by articleTag embeds it.
        downloadId = tag
        try {
            val all = entries(context, project, collections)
            val pending = all.filter { it.isPending }
            synchronized(this) {
                for (entry in pending) {
                    zipSizes[entry.item.id] = if (entry.needsContent) entry.size else 0L
                    imageSizes[entry.item.id] = entry.images.size
                    progress[entry.item.id] = 0
                    openTags.add(articleTag(entry.item))
                }
                // Only content bytes count. Pending items of 5 MB and 3 MB needing content, plus
                // one needing only images, give 8 MB.
                totalSize = pending.sumOf { if (it.needsContent) it.size else 0L }
                // One count per open tag, including image-only items; their countdown comes from
                // the STAGE_DONE pushed for them further down.
                latch = CountDownLatch(openTags.size)
            }
            // Subscribes before any job is queued, so no update from an article started here is
            // missed.
            TWXDownloadSubscribe.subscribe(this)
            val manager = TWXDownloadManager.getJobManager(context)!!
            // Items already complete (e.g. fetched by an open page meanwhile) are reported done, so screens reach 100 %.
            for (entry in all.filter { !it.isPending }) {
                TWXDownloadSubscribe.pushDownloadArticleUpdate(
                    TWXArticleUpdate(articleTag(entry.item), TWXArticleUpdate.STAGE_DONE, entry.item, 100)
                )
            }
            for (entry in pending) {
                // Stop is checked between items, not while one item's images are loading.
                if (stopped) break
                // Picasso's get blocks, so images load one after another. A failed image is only
                // logged, and the item stays pending for a later check.
                for (url in entry.images) {
                    try {
                        Picasso.get().load(url).get()
                    } catch (e: Exception) {
                        TWXLogger.error("Image not cached: $url", e)
                    }
                }
                // needsContent items go to the manager as offline article jobs; their final stage
                // arrives later through onDownloadArticleUpdate.
                if (entry.needsContent) {
                    manager.downloadArticle(articleTag(entry.item), project, entry.collection, entry.item, true)
                } else {
                    // An image-only item is reported done at once. Its tag is open, so this
                    // listener removes it and counts the latch down.
                    TWXDownloadSubscribe.pushDownloadArticleUpdate(
                        TWXArticleUpdate(articleTag(entry.item), TWXArticleUpdate.STAGE_DONE, entry.item, 100)
                    )
                }
            }
            // Waits until every open tag has seen DONE, STOPPED or FAILED, or until a stop drains
            // the latch. It therefore relies on each queued article job pushing one of those
            // stages.
            if (!stopped) latch!!.await()
            // A stopped download does not announce completion.
            if (!stopped) {
                TWXDownloadSubscribe.pushDownloadOfflineComplete(tag)
            }
        } catch (e: Exception) {
            TWXLogger.error(e)
        } finally {
            // Unsubscribes on every path, so a failed run stops receiving updates, and completion
            // is always called.
            TWXDownloadSubscribe.remove(this)
            completion.callback()
        }
    }

    fun stopCollectionDownload(downloadId: String) {
        // Calls for any other download id are ignored.
        if (downloadId != this.downloadId) return
        stopped = true
        // Drains the existing latch instead of replacing it, so a thread already in await wakes
        // up. Article jobs already queued are not stopped here.
        latch?.let { while (it.count > 0) it.countDown() }
    }

    /** A snapshot of the sizes (per item id) and progress (percent per item id). */
    @Synchronized
    fun getDownloadProgress(): Map<String, Any>? = hashMapOf(
        "offlineImagesSize" to HashMap(imageSizes),
        "offlineZipFilesSize" to HashMap(zipSizes),
        "offlineProgressZipFiles" to HashMap(progress),
        "totalSizeToDownload" to totalSize
    )

    private fun articleTag(item: TWXContentItem) = "offline_" + downloadId + "_" + item.id

    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        synchronized(this) {
            // Updates for other downloads, for already-closed tags and for items reported done
            // before start are ignored.
            if (!openTags.contains(update.tag)) return
            when (update.stage) {
                // DOWNLOADING is capped at 99, so 100 appears only on DONE; fetch's final 100 is
                // stored as 99 until the DONE arrives.
                TWXArticleUpdate.STAGE_DOWNLOADING -> progress[update.item.id] = update.progress.coerceAtMost(99)
                TWXArticleUpdate.STAGE_DONE -> progress[update.item.id] = 100
            }
            // STARTED and UNPACKING keep the tag open; only the three final stages close it.
            if (update.stage != TWXArticleUpdate.STAGE_DONE && update.stage != TWXArticleUpdate.STAGE_STOPPED
                && update.stage != TWXArticleUpdate.STAGE_FAILED) return
            openTags.remove(update.tag)
        }
        // Counted outside the lock; the tag was already removed above, so this runs once per tag.
        latch?.countDown()
    }

    /**
     * Only the per-article update stream is used, so these two callbacks do nothing.
     */
    override fun onDownloadOfflineComplete(downloadId: String) {}

    override fun onDownloadFailed(update: TWXArticleUpdate) {}

    /** One item of the collections: its content size and whether content or images are still to fetch. */
    internal class Entry(
        val collection: TWXCollection,
        val item: TWXContentItem,
        val size: Long,
        val needsContent: Boolean,
        val images: List<String>
    ) {
        /**
         * Pending when content is still missing or any image is not cached.
         */
        val isPending: Boolean
            get() = needsContent || images.isNotEmpty()
    }

    companion object {
        /** Reads the items of [collections]; runs off the main thread (database, files, image cache). */
        @JvmStatic
        internal fun entries(context: Context, project: TWXProject, collections: Array<TWXCollection>): List<Entry> {
            val itemDao = TWXDatabaseHelper.getDatabase(context)!!.itemDao()
            val entries = ArrayList<Entry>()
            for (collection in collections) {
                for (item in itemDao.getAllFromCollectionId(project.id, collection.id) ?: emptyList()) {
                    // Items with content carry their stored content size even when already
                    // downloaded, which is why the size check's totalSize includes them.
                    val size = if (item.getHasContent()) itemDao.getContentSize(item.getTargetId()) else 0L
                    // Keeps non-empty image URLs that are not yet cached. Each cache check loads
                    // the image from disk, one reason this must run off the main thread.
                    val images = item.getImageLibrary()?.values?.filter { !it.isNullOrEmpty() && !isCached(it) } ?: emptyList()
                    // needsContent requires both that the item has content and that it is not yet
                    // on disk.
                    entries.add(Entry(collection, item, size, item.getHasContent() && !item.isDownloaded(context), images))
                }
            }
            return entries
        }

        private fun isCached(url: String): Boolean = try {
            // NetworkPolicy.OFFLINE keeps Picasso off the network, so get throws when the image is
            // not cached, and that maps to false.
            Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE).get()
            true
        } catch (e: Exception) {
            false
        }
    }
}
