package com.allalin.articlelibrary.ui.activities.pdf

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.collection
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.item
import com.allalin.articlelibrary.ui.activities.loading.TWXLoadingProgressBar
import com.allalin.pdflibrary.TWXPdfViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TWXPDFDownloadProgressActivityTest : TWXTestState() {
    private fun browse() = Robolectric.buildActivity(TWXBrowseCollectionActivity::class.java, Intent(app, TWXBrowseCollectionActivity::class.java)
        .putExtra("project", TWXSampleFixture.load()).putExtra("collection", collection(TWXStandInServer.ROOT_COLLECTION))).setup().get()

    @Test
    fun tappedPdfItemDownloadsWithProgressAndOpensOnPageOneOfItsPages() {
        val root = browse()
        root.onContentItemClicked(item("item-pdf"))
        val progress = open<TWXPDFDownloadProgressActivity>(root)
        val viewerIntent = next(progress, TWXPdfViewActivity::class.java)
        assertEquals(100, progress.window.decorView.all<TWXLoadingProgressBar>().single().progress)
        val viewer = Robolectric.buildActivity(TWXPdfViewActivity::class.java, viewerIntent).setup().get()
        val ctrl = viewer.pdfViewCtrl
        assertEquals(2, ctrl.pageCount)
        assertEquals(0, ctrl.currentPage)
        assertEquals("1 / 2", ctrl.all<TextView>().single().text.toString())
        val buttons = viewer.window.decorView.all<Button>().associateBy { it.text.toString() }
        buttons[">"]!!.performClick()
        buttons["<"]!!.performClick()
        assertEquals(0, ctrl.currentPage)
        // the handler recorded both page changes: a back link goes to the page seen before
        val options = viewerIntent.getParcelableExtra<com.allalin.pdflibrary.models.TWXPdfReaderOptions>("com.allalin.EXTRA_PDF_OPTIONS")!!
        options.handler!!.onLinkClicked("tp-back:", viewer, ctrl)
        assertEquals(1, ctrl.currentPage)
    }

    @Test
    fun failedDownloadShowsTheErrorAndOpensNoViewer() {
        val root = browse()
        TWXSampleFixture.server.projects.clear()
        root.onContentItemClicked(item("item-pdf"))
        val progress = open<TWXPDFDownloadProgressActivity>(root)
        val title = progress.window.decorView.all<TextView>().first { it.id == com.allalin.articlelibrary.R.id.txtTitle }
        waitFor("the error") { title.text.contains("Invalid app key") }
        assertNull(shadowOf(progress).nextStartedActivity)
    }
}
