/*
 * Tests how TWXUrlNavigator routes a URL. start returns true when it hands the link to another
 * activity, which the tests read from the activity's started intents. It returns false when the
 * link is left to the caller. Page and item links inside the open collection come back through the
 * callback, which writes them into calls as strings.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.item
import com.allalin.articlelibrary.ui.activities.pdf.TWXExternalPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.webview.TWXWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TWXUrlNavigatorTest : TWXTestState() {
    /**
     * Lazy, so the activity and sample fixtures are built only on first use inside a test.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val project by lazy { TWXSampleFixture.load() }
    private val features by lazy { TWXSampleFixture.collection(TWXStandInServer.DETAIL_COLLECTION) }
    private val offline by lazy { item("item-feature-offline") }
    private val calls = ArrayList<String>()
    /**
     * Records "item <id> <page>" for another item in the collection and "page <n>" for a page of
     * the current item.
     */
    private val callback = object : TWXUrlNavigator.TpCollectionCallback {
        override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) { calls.add("item ${contentItem?.id} $pageNumber") }
        override fun onUrlLoadIsSameContentItem(pageNumber: Int) { calls.add("page $pageNumber") }
    }

    /**
     * The current item is always the offline feature item; a non-null webView changes how web
     * links are handled.
     */
    private fun go(url: String, webView: TWXWebView? = null) =
        TWXUrlNavigator(url, activity, project, features, offline, webView, null, 1, 1).start(callback)

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next one.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun mailPhoneAndWebLinksGoToTheirApps() {
        // The recipient, the comma-separated cc list and the URL-decoded subject ("Hello%20there"
        // becomes "Hello there") land in separate extras of a SEND intent wrapped in a chooser.
        assertTrue(go("mailto:ed@example.org?cc=a@example.org,b@example.org&subject=Hello%20there&body=Hi"))
        val mail = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("ed@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("a@example.org", "b@example.org"), mail.getStringArrayExtra(Intent.EXTRA_CC))
        assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // With telephony present, both tel: and callto: dial the same tel: number.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        for (link in listOf("tel:+41791234567", "callto:+41791234567")) {
            assertTrue(go(link))
            started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+41791234567", it.dataString) }
        }

        // A plain web link opens the in-app browser with the URL in the "url" extra.
        assertTrue(go("https://example.org/story"))
        assertEquals("https://example.org/story", started().also { assertEquals(TWXWebBrowserViewController::class.java.name, it.component!!.className) }.getStringExtra("url"))
        // Given a web view, the same link returns false and starts nothing.
        assertFalse(go("https://example.org/story", TWXWebView(activity, object : TWXWebViewListener {}, "x")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // This query parameter sends the link to a device browser through a chooser instead.
        assertTrue(go("https://example.org/story?tp-open-in-device-browser=1"))
        assertEquals(Intent.ACTION_VIEW, started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // A .PDF ending is matched regardless of case and opens the PDF download screen.
        assertTrue(go("https://example.org/files/report.PDF"))
        assertEquals(TWXExternalPDFDownloadProgressActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun pageItemAndCollectionLinks() {
        assertFalse(go("file:///android_asset/page.html"))
        assertFalse(go("tp-article-top:"))
        // Seven links produce five page callbacks, so two of them report nothing.
        for (link in listOf("tp-page:1", "tp-page:3", "tp-next-page:", "tp-previous-page:", "tp-last-page:", "tp-first-page:", "tp-article:item-feature-offline?page=2")) go(link)
        assertEquals(listOf("page 0", "page 0", "page 1", "page 0", "page 1"), calls)
        calls.clear()
        // An item in the same collection is loaded asynchronously; its page=2 is reported as 1.
        go("tp-article:item-feature-search?page=2")
        waitFor("the item") { calls.isNotEmpty() }
        assertEquals(listOf("item item-feature-search 1"), calls)
        go("tp-collection:" + TWXStandInServer.ROOT_COLLECTION)
        next(activity, TWXBrowseCollectionActivity::class.java)
        // History holds pages 0 then 1 of the offline item; tp-back reports page 0, the entry
        // before the last one saved.
        TWXUrlNavigator.onSaveHistoryBack(android.net.Uri.parse("tp-next-page://"), offline, 0)
        TWXUrlNavigator.onSaveHistoryBack(android.net.Uri.parse("tp-next-page://"), offline, 1)
        calls.clear()
        go("tp-back:")
        assertEquals(listOf("page 0"), calls)
    }
}
