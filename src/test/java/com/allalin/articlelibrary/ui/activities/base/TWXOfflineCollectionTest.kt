package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PROJECT_ID
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** Offline collections on the sample publication: download, progress, removal, no space, failures and retry. */
class TWXOfflineCollectionTest : TWXTestState() {
    /**
     * Set by the fragment lifecycle hook in downloadFeatures; later asserts read the title, bar
     * and status from it.
     */
    private var progressView: View? = null

    @Before
    fun up() {
        TWXStandInServer.start()
        // 100,000 blocks for the files folder; space sets total, free and available to the same
        // count.
        space(100_000)
    }

    private fun space(blocks: Int) = ShadowStatFs.registerStats(app.filesDir, blocks, blocks, blocks)

    /**
     * Started intents of other classes are taken off the queue and dropped while waiting. before
     * runs on the not-yet-created activity, so hooks are in place before onCreate.
     */
    private fun <A : Activity> follow(cls: Class<A>, before: (A) -> Unit = {}): A {
        val intent = await(cls.simpleName) { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name } }
        val controller = Robolectric.buildActivity(cls, intent)
        before(controller.get())
        return controller.setup().get()
    }

    /** The launcher loads the sample project and opens its root collection, once settled: the launcher's refresh reloads the root, which reads the on-demand flag a long press sets. */
    private fun openRoot(): TWXBrowseCollectionActivity {
        Robolectric.buildActivity(TWXProjectActivity::class.java).setup()
        return follow(TWXBrowseCollectionActivity::class.java).also { quiet() }
    }

    /**
     * Waits for a dialog that is showing, checks its message against the string resource, then
     * presses OK.
     */
    private fun confirm(message: Int) {
        val dialog = await("dialog") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        assertEquals(app.getString(message), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The !! means each of these rows must exist in Room when read.
     */
    private fun features() = query { it.itemDao().getAllFromCollectionId(PROJECT_ID, "col-features")!! }
    private fun isOffline() = query { it.collectionsDao().getById("col-features")!!.isOffline }
    private fun link() = query { it.itemDao().getById("item-link-features")!! }

    /** Long press on the link to the features collection, confirm, and the collection opens to download. */
    private fun downloadFeatures(root: TWXBrowseCollectionActivity): Pair<TWXDetailCollectionActivity, TWXDownloadProgressFragment> {
        root.onContentItemLongClicked(link())
        confirm(R.string.offline_dialog_download_text)
        var shown: TWXDownloadProgressFragment? = null
        // Registered before setup so a fragment added during onCreate is still seen; false limits
        // it to this manager's fragments.
        val detail = follow(TWXDetailCollectionActivity::class.java) {
            it.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                    // The progress fragment is tagged with the collection id.
                    if (f.tag == "col-features") shown = (f as TWXDownloadProgressFragment).also { progressView = v }
                }
            }, false)
        }
        return detail to await("progress") { shown }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun turningACollectionOfflineDownloadsEveryItemAndTurningItOffRemovesThem() {
        val root = openRoot()
        waitFor("search file") { TWXDatabaseHelper.getSearchDBPath(app, PROJECT_ID).length() > 0 }
        assertTrue(File(TWXFileKit.templatesPath(app), "article.html").exists())

        val (detail, fragment) = downloadFeatures(root)
        // The fragment is handed the collection's first item as an argument.
        assertEquals("item-feature-offline", fragment.requireArguments().getParcelable<TWXContentItem>("fisrtContentItem")!!.id)
        waitFor("offline collection") { isOffline() }
        assertEquals("Features", progressView!!.text(R.id.download_progress_title))
        assertEquals(100, fragment.valueProgressBar)
        assertEquals(100, progressView!!.findViewById<ProgressBar>(R.id.download_progress_bar).progress)
        // The status ends in "(done of total)"; groupValues is [whole match, done, total], so "(5
        // of 5)" gives done = total = "5".
        val (_, done, total) = Regex("\\((.+) of (.+)\\)").find(progressView!!.text(R.id.download_progress_status))!!.groupValues
        assertEquals(total, done)
        // The fragment removes itself once done; after that every item's local file exists.
        waitFor("fragment removed") { detail.supportFragmentManager.findFragmentByTag("col-features") == null }
        assertTrue(features().all { File(it.localURL(app)!!).exists() })
        // the downloaded detail collection opens its first item
        assertEquals("item-feature-offline", next(detail, TWXDetailCollectionActivity::class.java).getParcelableExtra<TWXContentItem>("contentItem")!!.id)

        // A second long press on an offline link offers deletion; the flag clears and every file
        // goes.
        root.onContentItemLongClicked(link())
        confirm(R.string.offline_dialog_delete_text)
        waitFor("removal") { !isOffline() && features().none { File(it.localURL(app)!!).exists() } }
    }

    @Test
    fun embeddedWebViewerCellShowsItsDownloadedArticle() {
        val root = openRoot()
        // Waits for a list holding at least the root's 8 items, then scrolls to the end so the
        // last cells bind.
        val list = await("cells") { root.window.decorView.all<RecyclerView>().firstOrNull { (it.adapter?.itemCount ?: 0) >= 8 } }
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        val url = File(query { it.itemDao().getById("item-embedded")!! }.localURL(app)!!)
        waitFor("article shown") { root.window.decorView.all<WebView>().any { shadowOf(it).lastLoadedUrl == "file://$url" } }
        assertTrue(url.readText().isNotEmpty())
    }

    @Test
    fun notEnoughSpaceStopsTheDownloadUntilARetryFits() {
        val root = openRoot()
        // One item claims 8,000,000 bytes while only 1,000 blocks are free, so the download cannot
        // fit.
        query { d -> d.itemDao().insert(d.itemDao().getById("item-feature-offline")!!.apply { contentSize = 8_000_000 }) }
        space(1000)
        val (_, fragment) = downloadFeatures(root)
        val view = fragment.requireView()
        // The error names the size the code requires, 8,002,048 bytes, in readable form.
        val needed = app.getString(R.string.offline_monolithic_no_space, TWXDiskUsageKit.readableFileSize(8_002_048))
        waitFor("no space error") { view.text(R.id.download_progress_error) == needed }
        assertEquals(app.getString(R.string.download_retry), view.text(R.id.download_progress_button))
        assertFalse(isOffline())

        // Retrying with the same space gives the same error; after raising the space, a retry
        // takes the collection offline.
        view.findViewById<Button>(R.id.download_progress_button).performClick()
        waitFor("still no space") { view.text(R.id.download_progress_error) == needed }
        space(100_000)
        view.findViewById<Button>(R.id.download_progress_button).performClick()
        waitFor("offline after retry") { isOffline() }
    }

    @Test
    fun aFailedItemLeavesTheCollectionOnlineWithAnErrorAndRetry() {
        val root = openRoot()
        // Adds a copy of an item under a new id at position 9; its download fails while the others
        // succeed.
        query { d -> d.itemDao().insert(d.itemDao().getById("item-feature-offline")!!.apply { id = "item-gone"; orderPosition = 9 }) }
        val (detail, fragment) = downloadFeatures(root)
        val view = fragment.requireView()
        // One failure shows a count of 1, keeps the collection online, leaves the bar below 100
        // and keeps the fragment with a retry button.
        waitFor("error") { view.text(R.id.download_progress_error) == app.getString(R.string.download_progress_errors, 1) }
        waitFor("others downloaded") { features().filter { it.id != "item-gone" }.all { it.isDownloaded(app) } }
        assertFalse(isOffline())
        assertEquals(app.getString(R.string.download_retry), view.text(R.id.download_progress_button))
        assertTrue(fragment.valueProgressBar < 100)
        assertTrue(detail.supportFragmentManager.findFragmentByTag("col-features") != null)
    }

    @Test
    fun filesAlreadyOnDiskCompleteTheDownloadBelowAHundredPercent() {
        openRoot()
        val project = query { it.projectsDao().getProjectById(PROJECT_ID)!! }
        val collection = query { it.collectionsDao().getById("col-features")!! }
        // Downloads straight through the job manager with no progress screen. A fresh fragment
        // then gets the completion call and must still mark the collection offline.
        TWXDownloadManager.getJobManager(app)!!.startDownloadingCollections(project, collection)
        waitFor("files") { features().all { it.isDownloaded(app) } }
        quiet()
        val detail = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, Intent(app, TWXDetailCollectionActivity::class.java)
            .putExtra("project", project).putExtra("collection", collection)).setup().get()
        detail.supportFragmentManager.beginTransaction().add(R.id.content_frame, TWXDownloadProgressFragment(), "col-features").commitNow()
        detail.onDownloadOfflineComplete("col-features")
        waitFor("offline collection") { isOffline() }
    }
}
