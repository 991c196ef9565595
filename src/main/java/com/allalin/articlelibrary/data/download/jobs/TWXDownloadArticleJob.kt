/*
 * A Runnable run by the job manager. run streams the item from the API into a ".part" file in the
 * cache through the companion's fetch. A packaged item is then unzipped into its folder; any other
 * item is moved to its path. Finally the disk usage is stored in the database, and each stage is
 * pushed as an update. pause and close only set flags that fetch polls between buffer reads, so a
 * running download stops at the next chunk. A closed or finished job returns at once if run again;
 * a paused one can be rerun. fetch and unzip are also used by the resource and search database
 * jobs.
 */
package com.allalin.articlelibrary.data.download.jobs

import android.content.Context
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXHttpKit
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.zip.ZipInputStream

/**
 * Downloads one content item: a package is unpacked into the item's folder, any other content is
 * written to the item's local path. Events go out through [TWXDownloadSubscribe].
 */
class TWXDownloadArticleJob(
    private val context: Context,
    private val tag: String,
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val item: TWXContentItem,
    private val isDownloadOffline: Boolean
) : Runnable {

    /**
     * Volatile because pause and close come from other threads while run is looping.
     */
    @Volatile private var paused = false
    @Volatile private var closed = false
    @Volatile private var finished = false
    /**
     * Set by pause and not cleared by run.
     */
    private var lastPauseTime: Date? = null

    fun isPaused(): Boolean = paused

    fun getLastPauseTime(): Date? = lastPauseTime

    fun pause() {
        paused = true
        lastPauseTime = Date()
    }

    fun close() {
        closed = true
    }

    fun isFinished(): Boolean = finished

    fun getItem(): TWXContentItem? = item

    fun getCollection(): TWXCollection? = collection

    fun getProject(): TWXProject = project

    override fun run() {
        // A failed or completed job is finished and is not restarted. A paused job starts over
        // from 0, because its part file was deleted.
        if (closed || finished) return
        // Clears the flag so a rerun of a paused job is not stopped at its first chunk.
        paused = false
        push(TWXArticleUpdate.STAGE_STARTED, 0)
        // The name uses hash codes of both the item id and the tag, so jobs for the same item
        // under different tags use separate files.
        val part = File(context.cacheDir, "article_" + item.id.hashCode() + "_" + tag.hashCode() + ".part")
        try {
            val url = TWXRetrofitBase.getApi(TWXReaderSettings.applicationId()) + "download/article/" + project.id + "/" + item.id
            var last = -1
            // The stop predicate is polled before every buffer read.
            val code = fetch(context, url, part, null, { closed || paused }) { progress ->
                if (progress != last) {
                    last = progress
                    push(TWXArticleUpdate.STAGE_DOWNLOADING, progress)
                }
            }
            // -1 means a stop. STOPPED carries the last progress, or 0 when none was reported yet.
            if (code < 0) {
                push(TWXArticleUpdate.STAGE_STOPPED, last.coerceAtLeast(0))
                return
            }
            push(TWXArticleUpdate.STAGE_UNPACKING, 0)
            val size: Long
            if (item.isPackaged) {
                // The folder is the parent of the item's index.html path. It is emptied first, so
                // files of an older package do not remain.
                val folder = File(item.localFolderPath("index.html", context)).parentFile!!
                folder.deleteRecursively()
                size = unzip(part, folder)
            } else {
                val target = File(item.localPath(context))
                target.parentFile?.mkdirs()
                size = part.length()
                // renameTo returns false when it cannot move, for example across file systems; the
                // copy then overwrites the target.
                if (!part.renameTo(target)) {
                    part.copyTo(target, true)
                }
            }
            // Records the unpacked or copied byte count; insert writes the updated item back.
            item.diskUsage = size
            TWXDatabaseHelper.getDatabase(context)!!.itemDao().insert(item)
            // Set before DONE is pushed, so a listener reacting to DONE already sees isFinished
            // true.
            finished = true
            push(TWXArticleUpdate.STAGE_DONE, 100)
        } catch (e: Exception) {
            // A failure while pause or close is set is reported as STOPPED, and the job stays
            // unfinished so it can run again.
            if (closed || paused) {
                push(TWXArticleUpdate.STAGE_STOPPED, 0)
            } else {
                // A failed job is finished, so it leaves the manager and a later request can retry.
                finished = true
                // The failure is converted by readError before being attached to the update.
                val update = TWXArticleUpdate(tag, TWXArticleUpdate.STAGE_FAILED, item, 0, TWXRetrofitBase.readError(e))
                // Pushed on both streams: the offline job counts its latch down from the update
                // stream, and failure listeners get the second push.
                TWXDownloadSubscribe.pushDownloadArticleUpdate(update)
                TWXDownloadSubscribe.pushDownloadArticleFailed(update)
            }
            // Rethrown so whatever runs the job also sees the exception.
            throw e
        } finally {
            // Removes the temporary file on every path; after a successful rename it no longer
            // exists.
            part.delete()
        }
    }

    private fun push(stage: Int, progress: Int) {
        TWXDownloadSubscribe.pushDownloadArticleUpdate(TWXArticleUpdate(tag, stage, item, progress))
    }

    companion object {
        /**
         * GETs [url] (with the base values as query parameters) into [target]. Returns the HTTP code
         * (304: nothing written) or -1 when [isStopped] turned true. Error answers throw. [etag] holds
         * the ETag sent as If-None-Match and receives the answer's ETag.
         */
        @JvmStatic
        internal fun fetch(
            context: Context, url: String, target: File, etag: Array<String?>?,
            isStopped: () -> Boolean, onProgress: (Int) -> Unit
        ): Int {
            val builder = TWXRetrofitBase.getRequest(url, TWXRetrofitBase.getBaseValues(context))
            // If-None-Match is sent only when an array is given and its first slot is non-null.
            etag?.get(0)?.let { builder.header("If-None-Match", it) }
            // use closes the response on every path, including the early returns below.
            TWXHttpKit.getOkHttpClient(context, false, true).build().newCall(builder.build()).execute().use { response ->
                val body = response.body()
                // Checked before success, because 304 is not a success code. Nothing is written
                // and the ETag slot keeps its value.
                if (response.code() == 304) return 304
                // The error body's text, or the status message, becomes the exception message.
                if (!response.isSuccessful || body == null) throw IOException(body?.string() ?: response.message())
                // Overwritten with the answer's header, which may be null.
                etag?.set(0, response.header("ETag"))
                target.parentFile?.mkdirs()
                // contentLength is -1 when unknown; then only the final 100 is reported.
                val total = body.contentLength()
                var read = 0L
                body.byteStream().use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(16384)
                        while (true) {
                            // Returning here leaves a partial target file; every caller deletes
                            // its part file in finally.
                            if (isStopped()) return -1
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            read += count
                            // Integer percent, e.g. 8192 of 32768 bytes read gives 25.
                            if (total > 0) onProgress((read * 100 / total).toInt())
                        }
                    }
                }
                // Reported after the loop whether or not the length was known.
                onProgress(100)
                return response.code()
            }
        }

        /** Unpacks [zip] into [folder]; returns the number of bytes written. */
        @JvmStatic
        internal fun unzip(zip: File, folder: File): Long {
            var size = 0L
            // The trailing separator keeps a sibling such as "folder2" from passing the prefix
            // check.
            val root = folder.canonicalPath + File.separator
            ZipInputStream(zip.inputStream().buffered()).use { input ->
                var entry = input.nextEntry
                while (entry != null) {
                    val file = File(folder, entry.name)
                    // An entry resolving outside the folder, such as "../x", throws. Files already
                    // written stay in place.
                    if (!file.canonicalPath.startsWith(root)) throw IOException("Bad entry " + entry.name)
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        // Only file entries add bytes; directories count nothing.
                        FileOutputStream(file).use { size += input.copyTo(it) }
                    }
                    entry = input.nextEntry
                }
            }
            return size
        }
    }
}
