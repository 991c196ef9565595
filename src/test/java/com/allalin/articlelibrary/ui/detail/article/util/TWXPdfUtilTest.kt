/*
 * Opens the detail screen of the sample's detail collection and taps links in its web page. Each
 * tap must start TWXDownloadingActivity. That screen then either opens TWXPdfViewActivity and
 * finishes, or finishes and shows an error. openDetail has to run before tap, since tap reads the
 * current page of the activity it stores in detail.
 */
package com.allalin.articlelibrary.ui.detail.article.util

import android.app.Activity
import android.content.Intent
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer
import com.allalin.pdflibrary.TWXPdfViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class TWXPdfUtilTest : TWXTestState() {
    private lateinit var detail: Activity

    /** Taps a link of the web page; returns the loading screen it opens (made before the main looper runs again). */
    private fun tap(url: String): Activity {
        val page = detail.let { (it as TWXDetailCollectionActivity).itemsPager!!.currentPage as TWXDetailPageWebviewer }
        // True means the web view does not load the link itself; the app handles it by starting
        // the loading screen.
        assertTrue(page.shouldOverrideUrlLoading(null, url, false))
        val loading = shadowOf(detail).nextStartedActivity
        assertEquals(TWXDownloadingActivity::class.java.name, loading.component!!.className)
        // The recorded Intent is only a request; building the activity from it is what runs the
        // loading screen.
        return Robolectric.buildActivity(TWXDownloadingActivity::class.java, loading).setup().get()
    }

    private fun openDetail() {
        val project = TWXSampleFixture.load()
        detail = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, Intent(app, TWXDetailCollectionActivity::class.java)
            .putExtra("project", project).putExtra("collection", TWXSampleFixture.collection(TWXStandInServer.DETAIL_COLLECTION))).setup().get()
        // The web page is created asynchronously; the wait ends once it has a local folder.
        waitFor("the web page") { ((detail as TWXDetailCollectionActivity).itemsPager?.currentPage as? TWXDetailPageWebviewer)?.contentItemLocalFolder != null }
        // its article is downloaded into that folder first, as a reader sees it before tapping its links
        quiet()
    }

    @Test
    fun pdfLinkOfAWebPageDownloadsAndOpensThatPdf() {
        openDetail()
        val loading = tap(TWXSampleFixture.serverUrl + "files/sample.pdf")
        val viewer = open<TWXPdfViewActivity>(detail)
        assertTrue(loading.isFinishing)
        assertEquals(2, viewer.pdfViewCtrl.pageCount)
        // a second tap opens the downloaded copy
        val again = tap(TWXSampleFixture.serverUrl + "files/sample.pdf")
        // On the second tap only a started viewer Intent is checked, and the loading screen must
        // finish as before.
        next(detail, TWXPdfViewActivity::class.java)
        assertTrue(again.isFinishing)
    }

    @Test
    fun failedDownloadAndMissingFileCloseTheLoadingScreen() {
        openDetail()
        val failed = tap(TWXSampleFixture.serverUrl + "files/missing.pdf")
        // The server has no such file, so the download fails and the loading screen closes without
        // starting a viewer.
        waitFor("the loading screen to close") { failed.isFinishing }
        assertNull(shadowOf(detail).nextStartedActivity)
        val error = await("the error") { ShadowAlertDialog.getLatestAlertDialog() }
        // The error names the full URL that was tapped.
        assertEquals("Could not open " + TWXSampleFixture.serverUrl + "files/missing.pdf", shadowOf(error).message)

        // a link not encoded, to a file that is not there
        val missing = tap("missing file.pdf")
        val viewer = open<TWXPdfViewActivity>(detail)
        assertTrue(missing.isFinishing)
        assertTrue(viewer.isFinishing)
    }
}
