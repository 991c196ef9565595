/*
 * Reads the project, collection and content item from the intent, shows a cover and a loading
 * panel, then runs checkAndDownload. That method does the purchase and download checks on the IO
 * dispatcher. Then, on the main thread, it opens the paywall, the PDF viewer or a new download
 * job. The screen subscribes to TWXDownloadSubscribe only when it starts its own job, tagged
 * "pdf_" plus the item id, and filters every update by that tag.
 */
package com.allalin.articlelibrary.ui.activities.pdf

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gets a PDF item ready to read: the paywall when it is not purchased, else its download with the
 * cover and a progress bar; then the PDF viewer. Closes when the viewer (or a cancelled paywall)
 * returns.
 */
class TWXPDFDownloadProgressActivity : TWXBaseActivity(), TWXDownloadSubscribe.TWXDownloaderSubscriber {

    private lateinit var binding: LayoutLoadingCollectionBinding
    /**
     * The page to open in the viewer; 0 when the intent has none.
     */
    private var pageNumber = 0
    /**
     * Null until a download starts; the cancel button and both update filters depend on it.
     */
    private var tag: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")
        contentItem = intent.getParcelableExtra("contentItem")
        pageNumber = intent.getIntExtra("page_number", 0)
        configureWithProject(project, true, contentItem?.title ?: project?.title)

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundColor(Color.WHITE)
        val cover = ImageView(this)
        // Zero height with a weight of 1 lets the cover take the space left over by the
        // wrap-content loading panel.
        layout.addView(cover, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        intent.getStringExtra("cover.thumbnail")?.let { Picasso.get().load(it).fit().centerInside().into(cover) }
        binding = LayoutLoadingCollectionBinding.inflate(layoutInflater, layout, false)
        binding.txtTitle.setText(R.string.loading)
        binding.progressBar.setBarTintColor(TWXReaderSettings.navBarForegroundColor())
        binding.cancelButton.setText(R.string.cancel)
        binding.cancelButton.setOnClickListener {
            // Stops only a job that has started; before that, cancel just finishes the screen.
            tag?.let { TWXDownloadManager.getJobManager(this)?.stopArticle(it) }
            finish()
        }
        layout.addView(binding.root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
        checkAndDownload()
    }

    /** The purchase check, then the viewer for a downloaded item or the download. */
    private fun checkAndDownload() {
        // With no content item there is nothing to open, so the screen closes.
        val item = contentItem ?: return finish()
        CoroutineScope(Dispatchers.IO).launch {
            // A null collection counts as purchased; a non-null one must be purchased as well as
            // the item.
            val purchased = item.isPurchased(this@TWXPDFDownloadProgressActivity) &&
                    collection?.isPurchased(this@TWXPDFDownloadProgressActivity) != false
            // Short-circuits: the disk check runs only for purchased items.
            val downloaded = purchased && item.isDownloaded(this@TWXPDFDownloadProgressActivity)
            withContext(Dispatchers.Main) {
                when {
                    // The screen may have closed while the IO check ran; in that case nothing more
                    // happens.
                    isFinishing -> return@withContext
                    !purchased -> TWXNavigator.navigateToPayWall(0, project, collection, item, true, this@TWXPDFDownloadProgressActivity)
                    downloaded -> openPdf()
                    // Without a project or collection no download can start, so the message
                    // replaces the title and the screen stays open.
                    project == null || collection == null -> binding.txtTitle.setText(R.string.error_no_content_available)
                    else -> {
                        tag = "pdf_" + item.id
                        // Subscribing before the job starts means updates sent as it begins reach
                        // this screen.
                        TWXDownloadSubscribe.subscribe(this@TWXPDFDownloadProgressActivity)
                        TWXDownloadManager.getJobManager(this@TWXPDFDownloadProgressActivity)!!
                            .downloadArticle(tag!!, project!!, collection!!, item, false)
                    }
                }
            }
        }
    }

    private fun openPdf() {
        TWXNavigator.navigateToPDFControllerForContentItem(project!!, collection, contentItem, pageNumber, this)
    }

    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        // The subscription receives other downloads too, so updates with any other tag are
        // ignored.
        if (update.tag != tag) return
        when (update.stage) {
            TWXArticleUpdate.STAGE_DONE -> {
                // Unsubscribing first keeps a later update with the same tag from opening the
                // viewer a second time.
                TWXDownloadSubscribe.remove(this)
                openPdf()
            }
            TWXArticleUpdate.STAGE_FAILED -> onDownloadFailed(update)
            TWXArticleUpdate.STAGE_DOWNLOADING -> binding.progressBar.progress = update.progress
        }
    }

    override fun onDownloadFailed(update: TWXArticleUpdate) {
        // The same tag filter as above. The failure message stays on screen, and the cancel button
        // remains the way out.
        if (update.tag != tag) return
        TWXDownloadSubscribe.remove(this)
        binding.txtTitle.text = update.throwable?.message ?: getString(R.string.error_no_content_available)
    }

    override fun onDownloadOfflineComplete(downloadId: String) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 7: the paywall; a purchase leads on to the download, anything else closes the screen
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) checkAndDownload() else finish()
    }

    override fun onDestroy() {
        // Covers a screen closed mid-download, when neither the DONE stage nor a failure has
        // removed the subscription.
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }
}
