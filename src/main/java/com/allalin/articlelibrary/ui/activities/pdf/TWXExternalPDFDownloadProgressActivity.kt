package com.allalin.articlelibrary.ui.activities.pdf

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener
import com.allalin.allalin.Allalin
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Okio

/**
 * Implements TWXMenuItemsClickListener so it can pass itself to TWXActivityKit; its
 * table-of-contents and reload callbacks are empty here.
 */
class TWXExternalPDFDownloadProgressActivity : TWXBaseActivity(),
    TWXMenuItemsClickListener {

    private var context: Activity? = null

    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding
    var isCancelled = false

    private var coverThumbnail: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Kept in a field because the database callback and the download coroutine use it with !!;
        // it is non-null from here on.
        context = this

        // These inherited fields must be set before configureWithProject and before the style
        // query, which reads project and collection.
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")
        contentItem = intent.getParcelableExtra("contentItem")

        val urlString = intent.getStringExtra("url")
        // The page defaults to 0 when the extra is absent and is only passed on to the PDF
        // controller.
        val pageNumber = intent.getIntExtra("page_number", 0)

        val title = Allalin.fileBaseName(urlString)

        coverThumbnail = intent.getStringExtra("cover.thumbnail")

        val navBarForegroundColor = TWXReaderSettings.navBarForegroundColor()

        configureWithProject(project, true, title)

        // The root layout is built here but set as the content view only in onResult, so nothing
        // of it shows until the style query has finished.
        val relativeLayout = RelativeLayout(this)
        val lParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        relativeLayout.setBackgroundColor(Color.WHITE)

        layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(layoutInflater, null, false)
        layoutLoadingCollectionBinding.txtTitle.setText(R.string.loading)
        layoutLoadingCollectionBinding.progressBar.setBarTintColor(navBarForegroundColor)

        // Cancelling closes the screen, but a transfer already running keeps going; the flag only
        // stops it from opening the PDF controller afterwards.
        layoutLoadingCollectionBinding.cancelButton.setOnClickListener {
            isCancelled = true
            finish()
        }

        TWXDatabaseHelper.executeTask(this, object :
            RoomCallback<Any> {
            // Written by executeQuery and read by onResult; the query itself always returns null,
            // so the style is passed through this field.
            private var style: TWXCollectionStyle? = null

            override fun executeQuery(database: TWXDatabase): Any? {
                // Without both a project and a collection no query runs and style stays null,
                // which gives a white background below.
                if (project != null && collection != null) {
                    val collectionStyleDao = database.collectionStyleDao()!!
                    val collectionStyleId = collection?.collectionStyleId
                    val projectId = project?.id
                    style = collectionStyleDao.getFromCollectionStyleId(
                        projectId,
                        collectionStyleId
                    )
                }
                return null
            }

            override fun onResult(result: Any?) {
                val backgroundColor = if (style != null) TWXColorKit.parseColor(style!!.backgroundColor) else Color.WHITE
                // Picks contrasting text: dark grey on a light background, white on a dark one, so
                // the default white background gets dark grey text.
                val textColor = if (TWXColorKit.colorIsLight(backgroundColor)) ResourcesCompat.getColor(
                    resources,
                    R.color.dark_grey,
                    null
                ) else Color.WHITE
                layoutLoadingCollectionBinding.cancelButton.text = context!!.resources.getString(R.string.cancel)
                layoutLoadingCollectionBinding.cancelButton.setTextColor(textColor)
                layoutLoadingCollectionBinding.cancelButton.strokeColor = ColorStateList.valueOf(textColor)
                layoutLoadingCollectionBinding.cancelButton.setBackgroundColor(backgroundColor)
                val loadingParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout.addView(layoutLoadingCollectionBinding.root, loadingParams)
                setContentView(relativeLayout, lParams)

                // The download starts only after the layout is in place, so the progress bar it
                // updates is already on screen.
                downloadExternalPdf(urlString, pageNumber)
            }
        })
    }

    private fun downloadExternalPdf(urlString: String?, pageNumber: Int) {
        if (urlString != null && !urlString.startsWith("file://") && !isCancelled) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val client = TWXHttpKit.getOkHttpClient(
                        context!!,
                        true,
                        true
                    ).build()

                    val request =  TWXRetrofitBase.getRequest(urlString, TWXRetrofitBase.getBaseValues(context)).build()
                    TWXFileKit.createDirectory(TWXFileKit.cachePath(context!!))

                    // Every download uses the same file name in the cache directory, so an
                    // existing file is deleted first and writing starts from an empty file.
                    val file = File(TWXFileKit.cachePath(context!!)+"/test.pdf")
                    if (file.exists()) {
                        file.delete()
                    }
                    val newFileCreated = file.createNewFile()
                    // If the file cannot be created, the screen closes before any request is sent.
                    if (!newFileCreated) {
                        finish()
                        return@launch
                    }
                    // execute() blocks the calling thread, which is allowed here because this
                    // coroutine runs on Dispatchers.IO.
                    val response = client.newCall(request).execute()
                    val body = response.body()!!

                    // This can be -1 when the server sends no length; the check in the loop
                    // handles that case.
                    val contentLength = body.contentLength()
                    val source = body.source()
                    val sink = Okio.buffer(Okio.sink(file))
                    val sinkBuffer = sink.buffer()
                    var totalBytesRead: Long = 0
                    val bufferSize = 8 * 1024
                    var lastProgress = -10

                    // Each read moves up to 8192 bytes into the sink's buffer and returns -1 at
                    // end of stream; emit then writes the buffered bytes to the file, so memory
                    // use stays near one chunk.
                    var bytesRead: Long = source.read(sinkBuffer, bufferSize.toLong())
                    while (bytesRead != -1L) {
                        sink.emit()
                        totalBytesRead += bytesRead
                        val progress = (100 * totalBytesRead / contentLength).toDouble()
                        // The bar is updated only at multiples of 10 and only once for each value.
                        // lastProgress starts at -10 so that a first reading of 0% is still shown.
                        // Without a known length (-1) the bar is left as it is.
                        if (contentLength > 0 && progress % 10 == 0.0 && lastProgress != progress.toInt()) {
                            // Views may only be touched on the main thread, so the update switches
                            // context and the loop waits for it.
                            withContext(Dispatchers.Main) {
                                // The animated setProgress overload exists only from API 24 (N).
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    layoutLoadingCollectionBinding.progressBar.setProgress(progress.toInt(), true)
                                } else {
                                    layoutLoadingCollectionBinding.progressBar.progress = progress.toInt()
                                }
                            }
                            lastProgress = progress.toInt()
                        }

                        bytesRead = source.read(sinkBuffer, bufferSize.toLong())
                    }
                    // Flushing before close makes sure the last emitted bytes are on disk before
                    // the file path is handed on.
                    sink.flush()
                    sink.close()
                    source.close()
                    body.close()
                    withContext(Dispatchers.Main) {
                        // A cancel pressed during the transfer only takes effect here, so the
                        // finished file is then left unopened.
                        if(!isCancelled) {
                            TWXNavigator.navigateToPDFController(
                                file.path,
                                project!!,
                                collection,
                                context!!,
                                contentItem,
                                project?.title,
                                pageNumber
                            )
                        }
                    }
                } catch (e: UnsupportedEncodingException) {
                    // UnsupportedEncodingException is a subtype of IOException, so this clause has
                    // to come first; both clauses print the trace and close the screen.
                    e.printStackTrace()
                    finish()
                } catch (e: IOException) {
                    e.printStackTrace()
                    finish()
                }
            }
        } else {
            // Not an external PDF, start in PDFController
            if (urlString != null && !isCancelled) {
                TWXNavigator.navigateToPDFController(
                    urlString,
                    project!!,
                    collection,
                    context!!,
                    contentItem,
                    project?.title,
                    pageNumber
                )
            } else finish()
        }
    }

    override fun onDatabaseError(e: Exception?) {
        // Shows the exception's message as an error alert in this activity.
        TWXAlerter.showError(e!!.message, context)
    }


    /**
     * Any returning activity result closes this screen, whatever its request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        finish()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Menu listener callbacks with no effect on this screen.
     */
    override fun onDetailPageHideTOC() {
    }

    override fun onDetailPageToggleTOC() {
    }

    override fun forceFullReloadWithHUD() {
    }

    /**
     * Delegates to the shared handler, passing this activity both as the activity and as the
     * listener; the three remaining arguments are null.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return TWXActivityKit.onOptionsItemSelected(
            this,
            this,
            item,
            null,
            null,
            null
        )
    }
}
