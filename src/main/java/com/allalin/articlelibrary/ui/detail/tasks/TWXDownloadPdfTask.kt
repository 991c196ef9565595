/*
 * Downloads the PDF at a URL into the "pdf" folder of the content item's local folder with a
 * blocking call(), then opens it with navigateToPdf(). navigateToPdf() reads the file that call()
 * stores, so it has to run after call() has returned; until then it does nothing. A shared set of
 * URLs lets other code ask through tasksRunning whether a download of a URL is in progress. call()
 * adds the URL on entry and removes it in finally, so a failed download clears it too.
 */
package com.allalin.articlelibrary.ui.detail.tasks

import android.app.Activity
import com.allalin.allalin.Allalin
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.detail.article.util.TWXFileLocator
import okio.Okio
import java.io.File
import java.io.IOException
import java.util.concurrent.Callable

/**
 * Downloads a linked PDF into the item's folder (call(), blocking) and then opens it (navigateToPdf(), main thread).
 */
class TWXDownloadPdfTask(private val activity: Activity?, private val project: TWXProject, private val collection: TWXCollection,
                         private val item: TWXContentItem, private val url: String, private val pageNumber: Int) : Callable<File> {

    private var file: File? = null

    @Throws(Exception::class)
    override fun call(): File {
        synchronized(running) { running.add(url) }
        try {
            val context = activity!!.applicationContext
            val target = TWXFileLocator.getDownloadPathForPDF(Allalin.fileBaseName(url), File(item.localFolderPath("", context)))
            target.parentFile?.mkdirs()
            // The body is written to a ".part" file beside the target and renamed only once it is
            // fully written. A failed transfer therefore never leaves a partial file under the
            // PDF's name.
            val part = File(target.path + ".part")
            val client = TWXHttpKit.getOkHttpClient(context, true, true).build()
            val request = TWXRetrofitBase.getRequest(url, TWXRetrofitBase.getBaseValues(context)).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
                Okio.buffer(Okio.sink(part)).use { it.writeAll(response.body()!!.source()) }
            }
            // renameTo reports failure by returning false rather than throwing, so it is turned
            // into an exception here, and file stays null.
            if (!part.renameTo(target)) throw IOException("Cannot write $target")
            file = target
            return target
        } finally {
            synchronized(running) { running.remove(url) }
        }
    }

    fun navigateToPdf() {
        val pdf = file ?: return
        TWXNavigator.navigateToPDFController(pdf.absolutePath, project, collection, activity!!, item, pdf.name, pageNumber)
    }

    companion object {
        /**
         * Each access synchronizes on the set itself, since call() runs off the main thread while
         * tasksRunning can be asked from any thread.
         */
        private val running = HashSet<String>()

        /** Whether a download of this URL is running. */
        @JvmStatic
        fun tasksRunning(url: String): Boolean = synchronized(running) { running.contains(url) }
    }
}
