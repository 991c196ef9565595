/*
 * Turns navigation requests from the rest of the app into Android intents. Most public methods put
 * a project, collection, content item and page number under fixed extra keys and start the
 * matching activity, often for a result under a fixed request code. navigateToContentItem is the
 * main router: by content type it picks the URL navigator, a database lookup of a linked
 * collection, the PDF path or the detail view. The PDF path runs through
 * navigateToPDFControllerForContentItem into navigateToPDFController, which derives the document
 * key and loads the title font before it launches the reader. The sharing methods build a send
 * intent, copy a cover bitmap or a PDF into an app-specific external directory exposed through a
 * FileProvider, and open a chooser that reports the pick to ApplicationSelectorReceiver. The only
 * mutable state is shareTarget; database and coroutine work hand results back through callbacks or
 * the main dispatcher before any activity starts.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.MailTo
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.widget.Toast

import androidx.core.content.FileProvider

import com.foxit.sdk.PDFException
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.downloads.TWXDownloadsActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.error.TWXErrorActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import com.allalin.articlelibrary.ui.activities.movie.TWXFullScreenMovieActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXExternalPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import com.allalin.articlelibrary.ui.detail.article.pdf.TWXPdfHandler
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.categories.TWXMailTo
import com.allalin.pdflibrary.TWXPdfViewActivity
import com.allalin.pdflibrary.models.TWXPdfContainer
import com.allalin.pdflibrary.models.TWXPdfReaderOptions

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.Objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TWXNavigator {

    /**
     * Request code used when launching TWXProjectActivity; code that checks the result in
     * onActivityResult must compare against this constant.
     */
    const val PROJECT_ACTIVITY_REQUEST_ID = 4039

    /** Picasso holds a Target only weakly: the cover's target for sharing is kept here until it is called. */
    private var shareTarget: Target? = null

    @JvmStatic
    fun reloadProject(project: TWXProject?, allowClose: Boolean, reloadData: Boolean, activity: Activity) {
        // Opens the downloading screen with the project and both flags; the result comes back
        // under request code 14.
        val intent = Intent(activity, TWXDownloadingActivity::class.java)
        intent.putExtra("project", project)
        intent.putExtra("allowClose", allowClose)
        intent.putExtra("reloadData", reloadData)
        activity.startActivityForResult(intent, 14)
    }

    @JvmStatic
    fun navigateToViewControllerForCollection(
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        project: TWXProject,
        activity: Activity,
        showBackButton: Boolean,
        pageNumber: Int
    ) {
        // A null collection stops here with an on-screen error. This is also where a
        // collection-link whose target collection was not found ends up, since
        // navigateToContentItem passes the lookup result on unchanged.
        if (collection == null) {
            TWXAlerter.showError("COLLECTION OR PROJECT EQUALS NULL", activity)
            return
        }
        // PDF items skip the collection screens and go to the pdf branch of navigateToContentItem,
        // always at page 0, so pageNumber is not used for them. The type test ignores case, so
        // "PDF" also matches.
        if (contentItem != null) {
            if (contentItem.contentType.equals("pdf", true)) {
                navigateToContentItem(
                    contentItem,
                    collection,
                    project,
                    0,
                    activity
                )
                return
            }
        }
        // Only an exact, case-sensitive "detail" selects the detail screen; every other value,
        // including null, opens the browse screen.
        val intent = if (collection.openCollectionAs == "detail") {
            getProjectIntent(
                activity,
                TWXDetailCollectionActivity::class.java,
                project,
                collection,
                contentItem
            )
        } else {
            getProjectIntent(
                activity,
                TWXBrowseCollectionActivity::class.java,
                project,
                collection,
                contentItem
            )
        }
        intent.putExtra("contentItem", contentItem)
        intent.putExtra("page_number", pageNumber)
        // The back-button flag travels as the string "Y" or "N", not as a boolean, so the
        // receiving screen must read it as a string.
        if (showBackButton) {
            intent.putExtra("show.back.button", "Y")
        } else {
            intent.putExtra("show.back.button", "N")
        }
        // Request code 10 is shared with the detail, search, downloads and PDF reader launches.
        activity.startActivityForResult(intent, 10)
    }

    @JvmStatic
    fun navigateToProject(projectId: String?, lastRecievedUri: String?, shouldReload: Boolean, activity: Activity) {
        val intent = Intent(activity, TWXProjectActivity::class.java)
        // If TWXProjectActivity is already in the task, the activities above it are removed so no
        // second project screen is stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("project-id", projectId)
        intent.putExtra("shouldReload", shouldReload)
        intent.putExtra("lastRecievedUrl", lastRecievedUri)
        // Only the show_unpublished query parameter of the received URI is read. When present, its
        // first letter is upper-cased, so "true" becomes "True", and it is passed on as a string
        // extra; when absent, no extra is set.
        val showUnpublished = Uri.parse(lastRecievedUri).getQueryParameter("show_unpublished")
        if (showUnpublished != null) {
            intent.putExtra("showUnpublishedArticles", showUnpublished.take(1).uppercase(Locale.getDefault()) + showUnpublished.drop(1))
        }
        activity.startActivityForResult(intent, PROJECT_ACTIVITY_REQUEST_ID)
    }

    @JvmStatic
    fun navigateToInternalBrowser(url: String?, project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, contentItemPage: Int, activity: Activity) {

        try {
            val intent = Intent(activity, TWXWebBrowserViewController::class.java)
            intent.putExtra("url", url)
            intent.putExtra("project", project)
            intent.putExtra("collection", collection)
            intent.putExtra("contentItem", contentItem)
            intent.putExtra("page_number", contentItemPage)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        } catch (e: Exception) {
            // A failed launch is logged and swallowed, so the user sees nothing.
            TWXLogger.error("Cannot navigate to URL: $url", e)
        }
    }

    @JvmStatic
    fun navigateToBrowser(url: String, context: Context) {
        try {
            // The view intent is wrapped in a chooser titled with the URL, so the user always
            // picks the app, even when a default exists. Parse or launch failures are only logged.
            val uri = Uri.parse(url)
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_VIEW, uri),
                    "Go to $url"
                )
            )
        } catch (e: Exception) {
            TWXLogger.error("Cannot navigate to URL: $url", e)
        }
    }

    @JvmStatic
    fun navigateToEmailSheet(uri: Uri, context: Context) {
        // URIs that are not mailto links are rejected with a log entry and no feedback in the UI.
        if (!MailTo.isMailTo(uri.toString())) {
            TWXLogger.error("Invalid mailto link: $uri")
            return
        }
        val email = TWXMailTo.parse(uri.toString())
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "message/rfc822"
        // EXTRA_EMAIL expects an array, so the single to value is wrapped in one; cc, subject and
        // body are passed on as TWXMailTo returned them.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email.to))
        emailIntent.putExtra(Intent.EXTRA_CC, email.cc)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, email.subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, email.body)
        try {
            context.startActivity(
                Intent.createChooser(
                    emailIntent,
                    TWXTranslationKit.translate(context, R.string.send_mail_button)
                )
            )
        } catch (e: ActivityNotFoundException) {
            // Only a missing mail handler is caught and shown as an error; other launch exceptions
            // propagate to the caller.
            TWXAlerter.showError(
                R.string.error_no_email_clients_registered,
                context
            )
        }
    }

    @JvmStatic
    fun navigateToContentItem(item: TWXContentItem?, collection: TWXCollection?, project: TWXProject, pageNumber: Int, context: Activity) {
        // item must be non-null, or the !! throws. The match is case-sensitive, unlike the "pdf"
        // test in navigateToViewControllerForCollection. Types other than weblink, collection-link
        // and pdf fall through to the detail view at the end.
        when (item!!.contentType) {
            "weblink" -> {
                val url = item.contentData
                // Weblinks need non-null contentData and a non-null collection; both are asserted
                // with !!.
                TWXUrlNavigator(url!!, context, project, collection!!, item).start()
                return
            }
            "collection-link" -> {
                // The linked collection is resolved through the database helper. executeQuery does
                // the lookups, and its return value arrives in onResult, which routes through
                // navigateToViewControllerForCollection with the back button shown.
                TWXDatabaseHelper.executeTask(
                    context,
                    object : RoomCallback<TWXCollection> {

                        // Set when the linked collection only holds a single PDF opened as detail
                        private var twxContentItem: TWXContentItem? = null

                        override fun executeQuery(database: TWXDatabase): TWXCollection? {
                            val collection = database.collectionsDao()!!.find(item.targetCollectionId)
                            // Only a collection holding exactly one item for this project is
                            // inspected further. With a count of 2, for example, the link item
                            // itself is passed on and the collection opens normally.
                            if (collection != null && database.itemDao()!!.getCount(project.id, collection.id) == 1) {
                                val items = database.itemDao()!!.getAll(
                                    project.id,
                                    collection.id
                                )!!
                                val first = items[0]!!
                                // Both tests are evaluated, because and does not short-circuit.
                                // Only a single "pdf" item in a collection opened as "detail"
                                // replaces the link item, which sends the user straight to that
                                // PDF.
                                if (Objects.equals(first.contentType, "pdf") and Objects.equals(collection.openCollectionAs, "detail")) twxContentItem = first
                            }
                            // The field twxContentItem carries the choice from executeQuery over
                            // to onResult; a missing collection is returned as null.
                            return collection
                        }

                        override fun onResult(result: Any?) {
                            val collection = result as TWXCollection?
                            if (twxContentItem == null) twxContentItem = item
                            navigateToViewControllerForCollection(
                                collection,
                                twxContentItem,
                                project,
                                context,
                                true,
                                pageNumber
                            )
                        }
                    }
                )
                return
            }
            "pdf" -> {
                // isDownloaded runs on the IO dispatcher; the routing decision and the launch then
                // run on the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    val downloaded = item.isDownloaded(context)
                    withContext(Dispatchers.Main) {
                        // The reader opens directly only when the file is on disk, the item is
                        // purchased and free, and any collection is purchased. A downloaded free
                        // item in a purchased collection that is not free still goes to the
                        // download-progress screen, and so does every item that fails one of these
                        // tests.
                        if (downloaded && item.isPurchased(context) && item.isFree() &&
                            (collection == null || collection.isPurchased(context))
                        ) {
                            if (collection != null) {
                                if (!collection.isFree()!!) {
                                    navigateToPDFDownloadProgressControllerForContentItem(
                                        project,
                                        collection,
                                        item,
                                        pageNumber,
                                        context
                                    )
                                } else {
                                    navigateToPDFControllerForContentItem(
                                        project,
                                        collection,
                                        item,
                                        pageNumber,
                                        context
                                    )
                                }
                            } else {
                                navigateToPDFControllerForContentItem(
                                    project,
                                    collection,
                                    item,
                                    pageNumber,
                                    context
                                )
                            }
                        } else {
                            navigateToPDFDownloadProgressControllerForContentItem(
                                project,
                                collection,
                                item,
                                pageNumber,
                                context
                            )
                        }
                    }
                }
                return
            }
        }
        // Every remaining content type opens the collection detail screen.
        navigateToDetailViewControllerForCollection(project, collection, item, pageNumber, context)
    }

    @JvmStatic
    fun navigateToPDFControllerForContentItem(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, pageNumber: Int, context: Activity) {
        CoroutineScope(Dispatchers.IO).launch {
            // The local path is looked up on the IO dispatcher, and packaged items use localURL
            // instead. contentItem must be non-null.
            var path: String? = contentItem!!.localPath(context)
            if (contentItem.isPackaged) {
                path = contentItem.localURL(context)
            }
            withContext(Dispatchers.Main) {
                // The item title is used when it is non-empty; otherwise the project title is
                // used. An item titled "", for example, shows the project's title.
                if ((contentItem.title != null) && (contentItem.title!!.isNotEmpty())) navigateToPDFController(path, project, collection, context, contentItem, contentItem.title, pageNumber)
                else navigateToPDFController(path, project, collection, context, contentItem, project.title, pageNumber)
            }
        }
    }

    @JvmStatic
    fun navigateToExternalPdfController(project: TWXProject?, url: String?, collection: TWXCollection?, contentItem: TWXContentItem?, context: Context) {
        // Only the URL and the model objects are passed on; the download itself happens in
        // TWXExternalPDFDownloadProgressActivity. FLAG_ACTIVITY_NEW_TASK lets a context that is
        // not an activity start it.
        val pdfViewIntent = Intent(context, TWXExternalPDFDownloadProgressActivity::class.java)
        pdfViewIntent.putExtra("url", url)
        pdfViewIntent.putExtra("project", project)
        pdfViewIntent.putExtra("collection", collection)
        pdfViewIntent.putExtra("contentItem", contentItem)
        pdfViewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(pdfViewIntent)
    }

    /**
     * Hashes the UTF-8 bytes of the input with SHA-1 and returns the digest as lowercase hex. If
     * no SHA-1 provider exists, the error is logged and an empty string is returned.
     */
    private fun toSHA1(password: String): String {

        var sha1 = ""
        var digest: MessageDigest? = null

        try {
            digest = MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            TWXLogger.error(e)
        }

        if (digest != null) {
            sha1 = byteArrayToHexString(digest.digest(password.toByteArray(charset("utf-8"))))
        }

        return sha1
    }

    private fun byteArrayToHexString(b: ByteArray): String {
        val sb = StringBuilder()
        for (b1 in b) {
            // Adding 0x100 forces three hex digits, so dropping the first one keeps the leading
            // zero. Byte 0x0A gives 266, which is "10a" and becomes "0a"; byte -1 masks to 255,
            // gives 511, which is "1ff" and becomes "ff".
            val v = (b1.toInt() and 0xff) + 0x100
            sb.append(Integer.toString(v, 16).substring(1))
        }
        return sb.toString()
    }

    @JvmStatic
    fun navigateToPDFController(path: String?, project: TWXProject, collection: TWXCollection?, context: Activity, item: TWXContentItem?, title: String?, pageNumber: Int) {
        val pdfViewIntent = Intent(context, TWXPdfViewActivity::class.java)
        // Protected documents are opened with a key derived from the project id
        val key = try {
            // The document is opened here only to read its password type. Any type other than 1
            // gets the key, and so does a document whose opening throws PDFException; an
            // IOException yields an empty key. A null path throws from the !! and is not caught.
            val pdfContainer = TWXPdfContainer(path!!)
            if (pdfContainer.doc.passwordType != 1) {
                // The key is the SHA-1 hex of the project id, upper-cased with the default locale,
                // followed by a fixed suffix. For example, id "ab12" hashes "AB12" plus that
                // suffix.
                toSHA1(project.id!!.uppercase(Locale.getDefault()) + "C39320802F864F28A704D1AE7D2D80C8")
            } else {
                ""
            }
        } catch (p: PDFException) {
            toSHA1(project.id!!.uppercase(Locale.getDefault()) + "C39320802F864F28A704D1AE7D2D80C8")
        } catch (i: IOException) {
            ""
        }
        // The options are created now but completed in the font callback below. The reader is
        // launched only from that callback, so nothing starts until the font lookup returns.
        val options = TWXPdfReaderOptions(context, path, title, key)
        options.page = pageNumber
        options.handler = TWXPdfHandler(project, collection, item)

        // The colours are parsed before the lookup starts and are captured by the callback.
        val backgroundColor = TWXColorKit.parseColor(project.navBarBackgroundColor)
        val foregroundColor = TWXColorKit.parseColor(project.navBarForegroundColor)
        val tintColor = TWXColorKit.parseColor(project.navBarTintColor)

        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXCustomFont?> {
            override fun executeQuery(database: TWXDatabase): TWXCustomFont? {
                return database.fontsDao()?.getById(project.titleFontId)
            }

            override fun onResult(result: Any?) {
                val font = result as TWXCustomFont?
                options.titleSize = project.titleFontSize
                options.toolbarIconTintColor = tintColor
                options.toolbarTextColor = foregroundColor
                options.toolbarColor = backgroundColor
                // The share button shows only when the project allows social sharing and the item
                // has a non-empty article URL.
                options.isToolbarShareButtonVisible = (project.allowSocialSharing and
                        (item != null) and (item?.articleUrl?.isNotEmpty() ?: false))
                // Without a stored font, the reader keeps its default title typeface.
                if (font != null) options.titleTypefacePath = font.getFontPath(context)
                if (item == null) options.isToolbarShareButtonVisible = false
                options.backgroundColor = Color.WHITE
                options.focusBackground = Color.BLACK
                pdfViewIntent.putExtra("com.allalin.EXTRA_PDF_OPTIONS", options)
                // The reader also receives the collection and item ids; a null collection or item
                // supplies a null id.
                pdfViewIntent.putExtra("extraPdfCollectionId", collection?.id)
                pdfViewIntent.putExtra("extraPdfContentItemId", item?.id)
                pdfViewIntent.putExtra("project", project)
                pdfViewIntent.putExtra("secureWhenInBackground", project.blurWhenInBackground)
                context.startActivityForResult(pdfViewIntent, 10)
            }
        })
    }

    /**
     * Opens the download-progress screen without waiting for a result; contentItem must be
     * non-null.
     */
    private fun navigateToPDFDownloadProgressControllerForContentItem(project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?, pageNumber: Int, context: Context) {
        val intent = getProjectIntent(
            context,
            TWXPDFDownloadProgressActivity::class.java,
            project,
            collection,
            contentItem
        )
        intent.putExtra("page_number", pageNumber)
        // The cover URL is requested at size 0×0, and the literal "&size=0" is then removed from
        // it. An item without a cover passes no thumbnail.
        intent.putExtra("cover.thumbnail", contentItem!!.getCoverImageUrl(true, 0, 0)?.replace("&size=0", ""))
        context.startActivity(intent)
    }

    /**
     * Fallback for content types that navigateToContentItem does not route elsewhere; the result
     * arrives under request code 10.
     */
    private fun navigateToDetailViewControllerForCollection(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem, pageNumber: Int, context: Activity) {
        val intent = getProjectIntent(
            context,
            TWXDetailCollectionActivity::class.java,
            project,
            collection,
            contentItem
        )
        intent.putExtra("page_number", pageNumber)
        context.startActivityForResult(intent, 10)
    }

    @JvmStatic
    fun navigateToCall(context: Context, url: String) {
        // Only devices that report telephony get the dialer; others see a toast. Every "callto" in
        // the URL is rewritten to "tel", so "callto:123" becomes "tel:123". ACTION_DIAL only fills
        // in the number and does not place the call.
        if (TWXDeviceKit.isTelephonyEnabled(context)) {
            val uri = Uri.parse(url.replace("callto".toRegex(), "tel"))
            val intent = Intent(Intent.ACTION_DIAL, uri)
            context.startActivity(intent)
        } else Toast.makeText(context, "Telephony is not enabled on this device", Toast.LENGTH_LONG).show()
    }

    fun navigateToShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, context: Context, path: String?) {
        // A null path falls back to sharing the cover image. Otherwise the analytics event is
        // recorded and the file at path is shared as a PDF.
        if (path == null) return this.navigateToShare(project, collection, contentItem, context)
        TWXNewAnalyticsService.getInstance(context)?.setSocialShareEventAttributes(project, collection, contentItem)
        navigateToShare(contentItem, context, File(path))
    }

    @JvmStatic
    fun navigateToShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, context: Context) {
        val analyticsService = TWXNewAnalyticsService.getInstance(context)
        analyticsService?.setSocialShareEventAttributes(project, collection, contentItem)
        // Analytics is recorded before the image loads. The cover URL is requested at 1000×1000
        // with !offlineMode as its first argument; when it is null, the share goes out with no
        // image.
        if (contentItem.getCoverImageUrl(!project.offlineMode, 1000, 1000) != null) {
            // The target is stored in shareTarget as soon as it is created. Each callback clears
            // shareTarget and then shares, and a failed load shares without an image.
            Picasso.get().load(
                contentItem.getCoverImageUrl(
                    !project.offlineMode,
                    1000,
                    1000
                )
            ).into(object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    shareTarget = null
                    navigateToShare(contentItem, context, bitmap)
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    shareTarget = null
                    navigateToShare(contentItem, context, null)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            }.also { shareTarget = it })
        } else {
            navigateToShare(contentItem, context, null)
        }
    }

    /**
     * Shares text plus an optional image. The text is the item's sharing text, else its title,
     * else empty. It is used as the subject when the title is empty, and as the image's file name.
     */
    private fun navigateToShare(contentItem: TWXContentItem?, context: Context, bitmap: Bitmap?) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        val text = if (contentItem != null) {
            val s = contentItem.sharingText.orEmpty()
            if (TextUtils.isEmpty(s)) {
                contentItem.title.orEmpty()
            } else s
        } else ""

        if ((contentItem != null) && !TextUtils.isEmpty(contentItem.title)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, contentItem.title)
        } else {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, text)
        }
        // The sharing text and the article URL are joined with a space. For example, "Read" with
        // no URL gives "Read ", trimmed to "Read"; with neither, " " trims to "" and an empty
        // EXTRA_TEXT is sent.
        var extraText = contentItem?.sharingText.orEmpty() + " " + contentItem?.articleUrl.orEmpty()
        if (!TextUtils.isEmpty(extraText)) {
            // Trim leading and trailing whitespace
            var start = 0
            var end = extraText.length - 1
            var startSearching = false
            var stillSearching = true
            // The loop first moves start past characters with code 32 or below, then moves end
            // back over them, and stops at the first other character or when start passes end. For
            // " x ", start ends at 1 and end at 1, so subSequence(1, 2) is "x".
            while (stillSearching and (start <= end)) {
                val startCheck = if (!startSearching) start else end
                val startWhiteSpace = extraText[startCheck].code <= 32
                if (!startSearching) {
                    if (!startWhiteSpace) {
                        startSearching = true
                    } else {
                        start++
                    }
                } else {
                    if (startWhiteSpace) {
                        end--
                    } else {
                        stillSearching = false
                    }
                }
            }
            extraText = extraText.subSequence(start, end + 1).toString()
            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText)
        }
        if (bitmap != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(context, bitmap, text))
        }
        shareIntent.type = "image/*"
        val intent = Intent(context, ApplicationSelectorReceiver::class.java)
        // The chooser uses the broadcast's sender to report the chosen app to
        // ApplicationSelectorReceiver. Request code 0 with FLAG_UPDATE_CURRENT means one
        // PendingIntent is reused across shares.
        val sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        context.startActivity(Intent.createChooser(shareIntent, null, sender.intentSender))
    }

    /**
     * Uses the same subject and text rules as the bitmap variant. The file is copied into the
     * documents directory and attached as application/pdf.
     */
    private fun navigateToShare(contentItem: TWXContentItem?, context: Context, file: File) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        val text = if (contentItem != null) {
            val s = contentItem.sharingText.orEmpty()
            if (TextUtils.isEmpty(s)) {
                contentItem.title.orEmpty()
            } else s
        } else ""
        if ((contentItem != null) && !TextUtils.isEmpty(contentItem.title)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, contentItem.title)
        } else {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, text)
        }

        var extraText = contentItem?.sharingText.orEmpty() + " " + contentItem?.articleUrl.orEmpty()
        if (!TextUtils.isEmpty(extraText)) {
            // Trim leading and trailing whitespace
            var start = 0
            var end = extraText.length - 1
            var startSearching = false
            var stillSearching = true
            while (stillSearching and (start <= end)) {
                val startCheck = if (!startSearching) start else end
                val startWhiteSpace = extraText[startCheck].code <= 32
                if (!startSearching) {
                    if (!startWhiteSpace) {
                        startSearching = true
                    } else {
                        start++
                    }
                } else {
                    if (startWhiteSpace) {
                        end--
                    } else {
                        stillSearching = false
                    }
                }
            }
            extraText = extraText.subSequence(start, end + 1).toString()
            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText)
        }

        // If the copy fails, the stream extra is null.
        shareIntent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(context, file, text))
        shareIntent.type = "application/pdf"
        val intent = Intent(context, ApplicationSelectorReceiver::class.java)
        val sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        context.startActivity(Intent.createChooser(shareIntent, null, sender.intentSender))
    }

    /**
     * Empties the app's external pictures directory, writes the bitmap there as "<title>.png" and
     * returns a FileProvider URI. Any IOException, including a name that escapes the directory, is
     * logged and yields null. Only the latest shared image remains after each call.
     */
    private fun getLocalBitmapUri(context: Context, bmp: Bitmap, title: String): Uri? {
        var bmpUri: Uri? = null
        try {
            val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            TWXFileKit.deleteRecursive(picturesDir)
            val imageFile = fileInsideDirectory(picturesDir, "$title.png")
            val out = FileOutputStream(imageFile)
            // PNG is lossless, so the quality value 90 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared in the manifest, with paths that cover this directory.
            bmpUri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", imageFile)
        } catch (e: IOException) {
            TWXLogger.error(e)
        }
        return bmpUri
    }

    /**
     * Applies the same scheme to PDFs in the documents directory: earlier contents are deleted,
     * the source is copied onto "<title>.pdf" with overwrite enabled, and a FileProvider URI is
     * returned, or null on IOException.
     */
    private fun getLocalBitmapUri(context: Context, fileToCopy: File, title: String): Uri? {
        var bmpUri: Uri? = null
        try {
            val documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
            TWXFileKit.deleteRecursive(documentsDir)
            val pdfFile = fileInsideDirectory(documentsDir, "$title.pdf")
            val out = FileOutputStream(pdfFile)
            fileToCopy.copyTo(pdfFile, true)
            out.close()
            bmpUri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", pdfFile)
        } catch (e: IOException) {
            TWXLogger.error(e)
        }
        return bmpUri
    }

    private fun fileInsideDirectory(dir: File, name: String): File {
        val file = File(dir, name)
        // The canonical path must lie strictly inside dir. A title such as "../x" resolves to the
        // parent directory and throws, and the callers turn that into a null URI.
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw IOException("Invalid file name: $name")
        }
        return file
    }

    @JvmStatic
    fun navigateToEntitlementsForProject(project: TWXProject, collection: TWXCollection?,
                                         item: TWXContentItem?, allowClose: Boolean, activity: Activity) {
        // allowClose only changes the dialog's default back action: 2 when it can close, 3
        // otherwise. The start fragment is 2, and the result returns under request code 8.
        val intent = if (allowClose) {
            navigateToDialog(
                activity,
                2,
                project,
                collection,
                item,
                2
            )
        } else {
            navigateToDialog(
                activity,
                2,
                project,
                collection,
                item,
                3
            )
        }
        activity.startActivityForResult(intent, 8)
    }

    /**
     * Shared base for screens that take project, collection and item extras; callers add the page
     * number and other extras before starting it.
     */
    private fun getProjectIntent(context: Context, activity: Class<*>, project: TWXProject?, collection: TWXCollection?, item: TWXContentItem?): Intent {
        val intent = Intent(context, activity)
        intent.putExtra("project", project)
        intent.putExtra("collection", collection)
        intent.putExtra("contentItem", item)
        return intent
    }

    /**
     * Builds the TWXDialogActivity intent but does not start it; callers choose the start
     * fragment, back action, flags and request code.
     */
    private fun navigateToDialog(activity: Activity, startFragment: Int, project: TWXProject?,
                                 collection: TWXCollection?, item: TWXContentItem?, defaultBackAction: Int): Intent {
        val intent = Intent(activity, TWXDialogActivity::class.java)
        intent.putExtra("ARG_START_FRAGMENT_ID", startFragment)
        intent.putExtra("project", project)
        intent.putExtra("collection", collection)
        intent.putExtra("contentItem", item)
        intent.putExtra("default_back_action", defaultBackAction)
        return intent
    }

    @JvmStatic
    fun navigateToSettingsForProject(project: TWXProject?, collection: TWXCollection?, item: TWXContentItem?, activity: Activity): Boolean {
        val analyticsService = TWXNewAnalyticsService.getInstance(activity)
        // Without a project (the launcher's load failed before any was stored) the settings open untracked.
        project?.let { analyticsService?.trackViewSettings(it) }
        // Start fragment 0, back action 2, request code 9; the method returns true in every case.
        activity.startActivityForResult(
            navigateToDialog(
                activity,
                0,
                project,
                collection,
                item,
                2
            ), 9
        )
        return true
    }

    @JvmStatic
    fun navigateToReportAProblemForProject(project: TWXProject?, collection: TWXCollection?, item: TWXContentItem?, activity: Activity) {
        // Start fragment 1 and back action 2; FLAG_ACTIVITY_NEW_TASK is set and the result returns
        // under request code 13.
        val intent = navigateToDialog(
            activity,
            1,
            project,
            collection,
            item,
            2
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivityForResult(
            intent,
            13
        )
    }

    @JvmStatic
    fun navigateToPayWall(type: Int, project: TWXProject?, collection: TWXCollection?,
                          item: TWXContentItem?, allowClose: Boolean, activity: Activity) {
        val analyticsService = TWXNewAnalyticsService.getInstance(activity)
        // project!! is evaluated only when an analytics service exists, because the safe call
        // skips its arguments otherwise; in that case a null project throws.
        analyticsService?.trackViewPaywall(project!!, collection, item)
        val intent = if (allowClose) {
            navigateToDialog(
                activity,
                4,
                project,
                collection,
                item,
                2
            )
        } else {
            navigateToDialog(
                activity,
                4,
                project,
                collection,
                item,
                3
            )
        }
        intent.putExtra("paywall_type", type)
        // SINGLE_TOP with CLEAR_TOP reuses a dialog already at the top instead of stacking a
        // second paywall, and NO_ANIMATION suppresses the transition. paywall_type carries the
        // caller's type unchanged, and the result returns under request code 7.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
        activity.startActivityForResult(intent, 7)
    }

    @JvmStatic
    fun navigateToSearch(search: String?, project: TWXProject?, activity: Activity) {
        // The search query may be null; the result returns under request code 10.
        val intent = Intent(activity, TWXSearchActivity::class.java)
        intent.putExtra("project", project)
        intent.putExtra("searchQuery", search)
        activity.startActivityForResult(intent, 10)
    }

    @JvmStatic
    fun navigateToDownloads(download: String?, project: TWXProject?, activity: Activity) {
        // The download query may be null; the result returns under request code 10.
        val intent = Intent(activity, TWXDownloadsActivity::class.java)
        intent.putExtra("project", project)
        intent.putExtra("downloadQuery", download)
        activity.startActivityForResult(intent, 10)
    }

    @JvmStatic
    fun navigateToErrorView(activity: Activity, errorMessage: String?, showReportAProblem: Boolean, allowJsonErrorMessage: Boolean) {
        // The error screen replaces the caller: it starts with FLAG_ACTIVITY_NEW_TASK and the
        // calling activity finishes right after. These extra keys must match the ones
        // TWXErrorActivity reads, exactly as spelled here.
        val intent = Intent(activity, TWXErrorActivity::class.java)
        intent.putExtra("errorMesssage", errorMessage)
        intent.putExtra("com.twixl.SHOW_REPORT_A_PROBLEM", showReportAProblem)
        intent.putExtra("com.twixl.ALLOW_JSON_ERROR_MESSAGE", allowJsonErrorMessage)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivity(intent)
        activity.finish()
    }

    @JvmStatic
    fun navigateToFullscreenMovie(activity: Activity, resizeMode: Int, id: String?, position: Long,
                                  uri: String?, transitionName: String?, showMovieControls: Boolean,
                                  returnToPosterFrame: Boolean, loop: Boolean) {
        // Passes the player id, position, URI and display flags so the fullscreen screen can
        // continue playback; no result is requested.
        val intent = Intent(activity, TWXFullScreenMovieActivity::class.java)
        intent.putExtra("movie.player.id", id)
        intent.putExtra("movie.resize", resizeMode)
        intent.putExtra("movie.transition", transitionName)
        intent.putExtra("movie.player.position", position)
        intent.putExtra("movie.player.uri", uri)
        intent.putExtra("movie.movie_controls", showMovieControls)
        intent.putExtra("movie.poster_frame", returnToPosterFrame)
        intent.putExtra("movie.loop", loop)
        activity.startActivity(intent)
    }
}
