package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PROJECT_ID
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/** Offline collections on the sample publication: download, progress, removal, no space, failures and retry. */
@RunWith(RobolectricTestRunner::class)
class TWXOfflineCollectionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: TWXStandInServer
    private val activities = ArrayList<Activity>()
    private var progressView: View? = null

    @Before
    fun up() {
        TWXDatabaseHelper.closeDatabase()
        // The job manager lives as long as the process: give this test's application its own.
        TWXDownloadManager::class.java.getDeclaredField("jobManager").apply { isAccessible = true }.set(null, null)
        server = TWXStandInServer.start()
        space(100_000)
    }

    @After
    fun down() {
        activities.forEach { TWXDownloadSubscribe.remove(it as TWXDownloadSubscribe.TWXDownloaderSubscriber) }
        server.stop()
        TWXDatabaseHelper.closeDatabase()
    }

    private fun space(blocks: Int) = ShadowStatFs.registerStats(app.filesDir, blocks, blocks, blocks)

    private fun <T> waitFor(what: String, get: () -> T?): T {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun <T> db(query: (com.allalin.articlelibrary.data.room.TWXDatabase) -> T): T {
        var result: T? = null
        thread { result = query(TWXDatabaseHelper.getDatabase(app)!!) }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun <A : Activity> open(cls: Class<A>, before: (A) -> Unit = {}): A {
        val intent = waitFor(cls.simpleName) { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name } }
        val controller = Robolectric.buildActivity(cls, intent)
        before(controller.get())
        return controller.setup().get().also { activities.add(it) }
    }

    /** The launcher loads the sample project and opens its root collection. */
    private fun openRoot(): TWXBrowseCollectionActivity {
        Robolectric.buildActivity(TWXProjectActivity::class.java).setup()
        return open(TWXBrowseCollectionActivity::class.java)
    }

    private fun confirm(message: Int) {
        val dialog = waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        assertEquals(app.getString(message), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun features() = db { it.itemDao().getAllFromCollectionId(PROJECT_ID, "col-features")!! }
    private fun isOffline() = db { it.collectionsDao().getById("col-features")!!.isOffline }
    private fun link() = db { it.itemDao().getById("item-link-features")!! }

    /** Long press on the link to the features collection, confirm, and the collection opens to download. */
    private fun downloadFeatures(root: TWXBrowseCollectionActivity): Pair<TWXDetailCollectionActivity, TWXDownloadProgressFragment> {
        root.onContentItemLongClicked(link())
        confirm(R.string.offline_dialog_download_text)
        var shown: TWXDownloadProgressFragment? = null
        val detail = open(TWXDetailCollectionActivity::class.java) {
            it.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                    if (f.tag == "col-features") shown = (f as TWXDownloadProgressFragment).also { progressView = v }
                }
            }, false)
        }
        return detail to waitFor("progress") { shown }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun turningACollectionOfflineDownloadsEveryItemAndTurningItOffRemovesThem() {
        val root = openRoot()
        waitFor("search file") { TWXDatabaseHelper.getSearchDBPath(app, PROJECT_ID).takeIf { it.length() > 0 } }
        assertTrue(File(TWXFileKit.templatesPath(app), "article.html").exists())

        val (detail, fragment) = downloadFeatures(root)
        waitFor("offline collection") { isOffline().takeIf { it } }
        assertEquals("Features", progressView!!.text(R.id.download_progress_title))
        assertEquals(100, fragment.valueProgressBar)
        assertEquals(100, progressView!!.findViewById<ProgressBar>(R.id.download_progress_bar).progress)
        waitFor("fragment removed") { (detail.supportFragmentManager.findFragmentByTag("col-features") == null).takeIf { it } }
        assertTrue(features().all { File(it.localURL(app)!!).exists() })

        root.onContentItemLongClicked(link())
        confirm(R.string.offline_dialog_delete_text)
        waitFor("removal") { (!isOffline() && features().none { File(it.localURL(app)!!).exists() }).takeIf { it } }
    }

    @Test
    fun embeddedWebViewerCellShowsItsDownloadedArticle() {
        val root = openRoot()
        val list = waitFor("cells") { views(root.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { (it.adapter?.itemCount ?: 0) >= 8 } }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        val url = File(db { it.itemDao().getById("item-embedded")!! }.localURL(app)!!)
        waitFor("article shown") { views(root.window.decorView).filterIsInstance<WebView>().firstOrNull { shadowOf(it).lastLoadedUrl == "file://$url" } }
        assertTrue(url.readText().isNotEmpty())
    }

    @Test
    fun notEnoughSpaceStopsTheDownloadUntilARetryFits() {
        val root = openRoot()
        db { d -> d.itemDao().insert(d.itemDao().getById("item-feature-offline")!!.apply { contentSize = 8_000_000 }) }
        space(1000)
        val (_, fragment) = downloadFeatures(root)
        val view = fragment.requireView()
        val needed = app.getString(R.string.offline_monolithic_no_space, TWXDiskUsageKit.readableFileSize(8_002_048))
        waitFor("no space error") { view.text(R.id.download_progress_error).takeIf { it == needed } }
        assertEquals(app.getString(R.string.download_retry), view.text(R.id.download_progress_button))
        assertFalse(isOffline())

        view.findViewById<Button>(R.id.download_progress_button).performClick()
        waitFor("still no space") { view.text(R.id.download_progress_error).takeIf { it == needed } }
        space(100_000)
        view.findViewById<Button>(R.id.download_progress_button).performClick()
        waitFor("offline after retry") { isOffline().takeIf { it } }
    }

    @Test
    fun aFailedItemLeavesTheCollectionOnlineWithAnErrorAndRetry() {
        val root = openRoot()
        db { d -> d.itemDao().insert(d.itemDao().getById("item-feature-offline")!!.apply { id = "item-gone"; orderPosition = 9 }) }
        val (detail, fragment) = downloadFeatures(root)
        val view = fragment.requireView()
        waitFor("error") { view.text(R.id.download_progress_error).takeIf { it == app.getString(R.string.download_progress_errors, 1) } }
        waitFor("others downloaded") { features().filter { it.id != "item-gone" }.all { it.isDownloaded(app) }.takeIf { it } }
        assertFalse(isOffline())
        assertEquals(app.getString(R.string.download_retry), view.text(R.id.download_progress_button))
        assertTrue(fragment.valueProgressBar < 100)
        assertTrue(detail.supportFragmentManager.findFragmentByTag("col-features") != null)
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
