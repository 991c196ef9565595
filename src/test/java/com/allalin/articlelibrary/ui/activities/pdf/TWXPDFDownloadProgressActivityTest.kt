package com.allalin.articlelibrary.ui.activities.pdf

import android.content.Intent
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.collection
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.item
import com.allalin.articlelibrary.ui.activities.loading.TWXLoadingProgressBar
import com.allalin.pdflibrary.TWXPdfViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class TWXPDFDownloadProgressActivityTest : TWXTestState() {
    private fun browse() = Robolectric.buildActivity(TWXBrowseCollectionActivity::class.java, Intent(app, TWXBrowseCollectionActivity::class.java)
        .putExtra("project", TWXSampleFixture.load()).putExtra("collection", collection(TWXStandInServer.ROOT_COLLECTION))).setup().get()

    @Test
    @Config(qualifiers = "w360dp")
    fun tappedPdfItemDownloadsWithProgressAndOpensOnPageOneOfItsPages() {
        val root = browse()
        root.onContentItemClicked(item("item-pdf"))
        val progress = open<TWXPDFDownloadProgressActivity>(root)
        val viewerIntent = next(progress, TWXPdfViewActivity::class.java)
        assertEquals(100, progress.window.decorView.all<TWXLoadingProgressBar>().single().progress)
        // the screen below pauses as the viewer comes up, which starts the app's 2 s timer to the background
        getInstrumentation().callActivityOnPause(progress)
        val screen = Robolectric.buildActivity(TWXPdfViewActivity::class.java, viewerIntent).setup()
        val viewer = screen.get()
        val ctrl = viewer.pdfViewCtrl
        assertEquals(2, ctrl.pageCount)
        assertEquals(0, ctrl.currentPage)
        assertEquals("1 / 2", ctrl.all<TextView>().single().text.toString())
        // on a 360 dp wide screen the buttons keep to their text's width and the title gets the rest (the most)
        assertTrue(viewer.window.decorView.all<TextView>().single { it.text.toString() == "Annual report" }.width > viewer.window.decorView.width / 2)
        val buttons = viewer.window.decorView.all<Button>().associateBy { it.text.toString() }
        buttons[">"]!!.performClick()
        buttons["<"]!!.performClick()
        assertEquals(0, ctrl.currentPage)
        // the handler recorded both page changes: a back link goes to the page seen before
        val options = viewerIntent.getParcelableExtra<com.allalin.pdflibrary.models.TWXPdfReaderOptions>("com.allalin.EXTRA_PDF_OPTIONS")!!
        options.handler!!.onLinkClicked("tp-back:", viewer, ctrl)
        assertEquals(1, ctrl.currentPage)
        // a tap on page 1's link (at page point 128, 706; the page is shown fit-centred) goes to the page it names
        buttons["<"]!!.performClick()
        val scale = minOf(ctrl.width / 595f, ctrl.height / 842f)
        fun tapPage(x: Int, y: Int) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { ctrl.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, it, (ctrl.width - 595 * scale) / 2 + x * scale, (ctrl.height - 842 * scale) / 2 + (842 - y) * scale, 0)) }
        tapPage(128, 600)
        assertEquals(0, ctrl.currentPage)
        tapPage(128, 706)
        assertEquals(1, ctrl.currentPage)
        // the viewer shown for longer than the timer: the app is not in the background, its session goes on
        val shown = System.currentTimeMillis()
        waitFor("2.5 s") { System.currentTimeMillis() - shown > 2500 }
        assertFalse(app.wasInBackground)
        // left for the background and shown again, the viewer starts a new session, sent when it is left again
        screen.pause()
        waitFor("the background") { app.wasInBackground }
        screen.resume().pause()
        waitFor("the second session's start sent") {
            TWXSampleFixture.server.posts("analytics/submit").sumOf { post -> post.body.lines().count { "\"session-start\"" in it } } == 2
        }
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

    @Test
    fun aPdfItemWithoutACoverOpensItsProgressScreen() {
        val root = browse()
        query { d -> d.itemDao().insert(d.itemDao().getById("item-pdf")!!.apply { imageLibrary = hashMapOf() }) }
        root.onContentItemClicked(item("item-pdf"))
        assertNull(open<TWXPDFDownloadProgressActivity>(root).intent.getStringExtra("cover.thumbnail"))
    }
}
