package com.allalin.articlelibrary.ui.activities.pdf

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.collection
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.context
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.item
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.next
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.waitFor
import com.allalin.articlelibrary.ui.activities.loading.TWXLoadingProgressBar
import com.allalin.pdflibrary.TWXPdfViewActivity
import com.foxit.sdk.PDFViewCtrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TWXPDFDownloadProgressActivityTest {
    @After
    fun stop() = TWXSampleFixture.server.stop()

    private inline fun <reified T : android.view.View> find(v: android.view.View): List<T> = TWXSampleFixture.views(v).filterIsInstance<T>()

    private fun browse() = Robolectric.buildActivity(TWXBrowseCollectionActivity::class.java, Intent(context, TWXBrowseCollectionActivity::class.java)
        .putExtra("project", TWXSampleFixture.load()).putExtra("collection", collection(TWXStandInServer.ROOT_COLLECTION))).setup().get()

    @Test
    fun tappedPdfItemDownloadsWithProgressAndOpensOnPageOneOfItsPages() {
        val root = browse()
        root.onContentItemClicked(item("item-pdf"))
        val progress = Robolectric.buildActivity(TWXPDFDownloadProgressActivity::class.java, next(root, TWXPDFDownloadProgressActivity::class.java)).setup().get()
        val viewerIntent = next(progress, TWXPdfViewActivity::class.java)
        assertEquals(100, find<TWXLoadingProgressBar>(progress.window.decorView).single().progress)
        val viewer = Robolectric.buildActivity(TWXPdfViewActivity::class.java, viewerIntent).setup().get()
        val ctrl = viewer.pdfViewCtrl
        assertEquals(2, ctrl.pageCount)
        assertEquals(0, ctrl.currentPage)
        assertEquals("1 / 2", find<TextView>(ctrl).single().text.toString())
        val buttons = find<Button>(viewer.window.decorView).associateBy { it.text.toString() }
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
        val progress = Robolectric.buildActivity(TWXPDFDownloadProgressActivity::class.java, next(root, TWXPDFDownloadProgressActivity::class.java)).setup().get()
        val title = find<TextView>(progress.window.decorView).first { it.id == com.allalin.articlelibrary.R.id.txtTitle }
        waitFor("the error") { title.text.contains("Invalid app key") }
        assertNull(shadowOf(progress).nextStartedActivity)
    }
}
