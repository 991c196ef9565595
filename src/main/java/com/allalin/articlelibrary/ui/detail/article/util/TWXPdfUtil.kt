/*
 * Opens a PDF for an article, either from a local file or from a remote URL that is downloaded
 * first, and hands its path and title to TWXNavigator. Both handlePdf overloads follow the same
 * flow on a Dispatchers.IO coroutine and switch to Dispatchers.Main for each UI call. They reuse
 * an already downloaded file when no download task for that URL is running. Otherwise they run a
 * TWXDownloadPdfTask and navigate once its call() returns. The second overload reads its values
 * from a TWXDetailPage and first opens TWXDownloadingActivity, which it closes on most outcomes.
 */
package com.allalin.articlelibrary.ui.detail.article.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.tasks.TWXDownloadPdfTask
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.allalin.Allalin
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TWXPdfUtil {

    @JvmStatic
    fun handlePdf(project: TWXProject?, collection: TWXCollection?, localFolder: String?, activity: Activity?, item: TWXContentItem?, url: String?, pageNumber: Int) {
        // A fresh scope is built on each call and not kept, so nothing here cancels the work when
        // the activity goes away.
        CoroutineScope(Dispatchers.IO).launch {
            // localFolder and url must be non-null, or this coroutine throws on the !! checks.
            val localFolderFile = File(localFolder!!)
            // Uri.parse reads any url, also one with characters that are not encoded.
            val uri = Uri.parse(url)
            if (TWXTwixlElement.isValidWebUrl(url) && !(uri.scheme.equals("file", ignoreCase = true) || uri.scheme.equals("webresource", ignoreCase = true))) {

                val filename = Allalin.fileBaseName(url)

                // The target path is derived only from the URL's base name and the local folder,
                // so two URLs with the same base name resolve to the same file here.
                val downloadPath: File? = TWXFileLocator.getDownloadPathForPDF(filename, localFolderFile)
                val downloadTaskRunning = TWXDownloadPdfTask.tasksRunning(url!!)

                // An existing file is opened only while no task for this URL is running, so a file
                // that a running download may still be writing is not shown.
                if (downloadPath!!.exists() && !downloadTaskRunning) {
                    val pdfPath = downloadPath.absolutePath
                    val pdfTitle = downloadPath.name

                    withContext(Dispatchers.Main) {
                        TWXNavigator.navigateToPDFController(pdfPath, project!!, collection, activity!!, item, pdfTitle, pageNumber)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // start a new download if one isn't already running
                        if (!downloadTaskRunning) {
                            val task = TWXDownloadPdfTask(activity, project!!, collection!!, item!!, url, pageNumber)

                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    // The task is built on Main but its call() runs on IO, and any
                                    // exception it throws lands in the catch below.
                                    task.call()

                                    withContext(Dispatchers.Main) {
                                        task.navigateToPdf()
                                        // A loading screen is closed only after navigating to
                                        // the downloaded PDF.
                                        TWXDownloadingActivity.activity?.finish()
                                    }
                                } catch (e: Exception) {
                                    // A failed download or navigation is logged and shown, and no
                                    // PDF is opened.
                                    e.printStackTrace()
                                    // The error text is formatted with the URL that failed.
                                    withContext(Dispatchers.Main) { TWXAlerter.showError(activity?.getString(R.string.error_could_not_open, url), activity) }
                                }
                            }
                        }
                    }
                }
            } else { // navigate to local file
                val webviewUrl = TWXFile.getWebviewUrl(url!!, localFolderFile)
                val pdfPath = Uri.parse(webviewUrl).path
                val pdfTitle = Uri.parse(webviewUrl).pathSegments.let {
                    it[it.size - 1]
                }

                withContext(Dispatchers.Main) {
                    TWXNavigator.navigateToPDFController(pdfPath, project!!, collection, activity!!, item, pdfTitle, pageNumber)
                }
            }
        }
    }

    @JvmStatic
    fun handlePdf(activity: Activity, detailPage: TWXDetailPage, url: String?, pageNumber: Int) {
        // The loading screen is started before the background work, with request code 14 and
        // reloadData set to false.
        val intent = Intent(detailPage.activity, TWXDownloadingActivity::class.java)
        intent.putExtra("reloadData", false)
        detailPage.activity!!.startActivityForResult(intent, 14)

        CoroutineScope(Dispatchers.IO).launch {
            // The folder, project, collection and item all come from detailPage, and each must be
            // non-null where it is used with !!.
            val localFolder = detailPage.contentItemLocalFolder
            val localFolderFile = File(localFolder!!)
            val uri = Uri.parse(url)
            if (TWXTwixlElement.isValidWebUrl(url) && !(uri.scheme.equals("file", ignoreCase = true) || uri.scheme.equals("webresource", ignoreCase = true))) {
                val filename = Allalin.fileBaseName(url)

                val downloadPath = TWXFileLocator.getDownloadPathForPDF(filename, localFolderFile)
                val downloadTaskRunning = TWXDownloadPdfTask.tasksRunning(url!!)

                if (downloadPath!!.exists() && !downloadTaskRunning) {
                    val pdfPath = downloadPath.absolutePath
                    val pdfTitle = downloadPath.name

                    withContext(Dispatchers.Main) {
                        TWXNavigator.navigateToPDFController(pdfPath, detailPage.project!!, detailPage.collection, activity, detailPage.contentItem, pdfTitle, pageNumber)
                        // Unlike the first overload, this path also closes the loading screen
                        // after navigating to an existing file.
                        TWXDownloadingActivity.activity?.finish()
                    }
                } else {
                    // start a new download if one isn't already running
                    withContext(Dispatchers.Main) {
                        // If a download for this URL is already running, nothing here closes the
                        // loading screen.
                        if (!downloadTaskRunning) {
                            val task = TWXDownloadPdfTask(activity, detailPage.project!!, detailPage.collection!!, detailPage.contentItem!!, url, pageNumber)

                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    task.call()

                                    withContext(Dispatchers.Main) {
                                        task.navigateToPdf()
                                        TWXDownloadingActivity.activity?.finish()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    withContext(Dispatchers.Main) {
                                        // The loading screen is closed before the error is shown,
                                        // so the alert appears over the detail page.
                                        TWXDownloadingActivity.activity?.finish()
                                        TWXAlerter.showError(activity.getString(R.string.error_could_not_open, url), activity)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else { // navigate to local file
                val webviewUrl = TWXFile.getWebviewUrl(url!!, localFolderFile)
                val pdfPath = Uri.parse(webviewUrl).path
                val pdfTitle = Uri.parse(webviewUrl).pathSegments.let {
                    it[it.size - 1]
                }

                withContext(Dispatchers.Main) {
                    TWXNavigator.navigateToPDFController(pdfPath, detailPage.project!!, detailPage.collection, activity, detailPage.contentItem, pdfTitle, pageNumber)
                    // The loading screen is closed after navigating to the local file as well.
                    TWXDownloadingActivity.activity?.finish()
                }
            }

        }
    }
}
