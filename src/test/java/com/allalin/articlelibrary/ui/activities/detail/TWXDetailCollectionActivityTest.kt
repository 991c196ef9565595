/*
 * Tests TWXDetailCollectionActivity on the sample publication that TWXSampleFixture loads from
 * TWXStandInServer into Room. Each screen starts with project, collection and optional item extras
 * read back from Room. The checks cover which pager page opens first and whether web pages load
 * the index.html written to the item's local folder. They also check that a tp-article link opens
 * another detail screen, and that images and movies get single pages, with the movie's player
 * following the activity lifecycle. An empty collection's reload button must read items again from
 * Room.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.collection
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.item
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageImage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageMovie
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.webview.TWXWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class TWXDetailCollectionActivityTest : TWXTestState() {
    /** The detail screen of the sample's collection [id] (as changed by [edit]), loaded first from the server. */
    private fun detail(id: String, itemId: String?, edit: TWXCollection.() -> Unit = {}): TWXDetailCollectionActivity {
        val project = TWXSampleFixture.load()
        return Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, Intent(app, TWXDetailCollectionActivity::class.java)
            .putExtra("project", project).putExtra("collection", collection(id).apply(edit))
            .putExtra("contentItem", itemId?.let { item(it) })).setup().get()
    }

    /** The web page's article as the web view would show it, once the page has it. */
    private fun article(page: TWXDetailPageWebviewer, itemId: String): String {
        // The page is ready once the item's local index.html exists and its layout's first child
        // is no longer a ProgressBar.
        val html = File(item(itemId).localFolderPath("index.html", app))
        waitFor("the article of $itemId") { html.exists() && page.mainLayout?.getChildAt(0) !is android.widget.ProgressBar }
        quiet()
        // Called directly so the page runs its after-load step, then the web view's last URL must
        // be the file URL of that same index.html.
        page.onFinishedLoading()
        assertEquals("file://" + html.path, shadowOf(page.mainLayout!!.getChildAt(0) as TWXWebView).lastLoadedUrl)
        return html.readText()
    }

    @Test
    fun detailCollectionOpensOnTheTappedItemShowsItsWrittenArticleAndSwipes() {
        val activity = detail(TWXStandInServer.DETAIL_COLLECTION, "item-feature-search")
        val pager = activity.itemsPager!!
        waitFor("the pager") { pager.adapter?.count == 2 }
        // Opened on item-feature-search, the pager starts at position 1, that item's place in the
        // collection.
        assertEquals(1, pager.currentItem)
        // swiped back at once, before the first page's article has arrived: that page shows it when it arrives
        pager.currentItem = 0
        assertTrue(article(await("the first page") { pager.currentPage } as TWXDetailPageWebviewer, "item-feature-offline").contains("<h1>Reading offline</h1>"))
        pager.currentItem = 1
        assertTrue(article(pager.currentPage as TWXDetailPageWebviewer, "item-feature-search").contains("<h1>Search everything</h1>"))

        // Opened through its link's cell, the collection's first article shows at once.
        val linked = detail(TWXStandInServer.DETAIL_COLLECTION, "item-link-features").itemsPager!!
        // Opened on the link item, which is not one of the pager's pages, the screen shows
        // position 0, the collection's first article.
        waitFor("the first page") { linked.currentPage != null }
        article(linked.currentPage as TWXDetailPageWebviewer, "item-feature-offline")

        // An article of a browse collection links to another item of it: that item opens as a tap on its cell.
        val browsed = detail(TWXStandInServer.ROOT_COLLECTION, "item-article")
        val page = await("the article page") { browsed.itemsPager!!.currentPage?.takeIf { it.isAdded } }
        // true means the page handled the tp-article scheme itself instead of letting the web view
        // load it.
        assertTrue(page.onLoadURL("tp-article:item-image"))
        // The new detail screen's contentItem extra names the linked item, as a click on its cell
        // would.
        assertEquals("item-image", next(browsed, TWXDetailCollectionActivity::class.java).getParcelableExtra<TWXContentItem>("contentItem")!!.id)
    }

    @Test
    fun tappedImageAndMovieOpenTheirOwnPages() {
        val project = TWXSampleFixture.load()
        // The root browse screen acts as caller; its onContentItemClicked starts the detail
        // screens that the test then builds.
        val root = Robolectric.buildActivity(TWXBrowseCollectionActivity::class.java, Intent(app, TWXBrowseCollectionActivity::class.java)
            .putExtra("project", project).putExtra("collection", collection(TWXStandInServer.ROOT_COLLECTION))).setup().get()
        root.onContentItemClicked(item("item-image"))
        val image = open<TWXDetailCollectionActivity>(root)
        waitFor("the image page") { image.itemsPager?.currentPage is TWXDetailPageImage }
        // An image item opens alone, in a pager with a single page.
        assertEquals(1, image.itemsPager!!.adapter!!.count)
        val imagePage = image.itemsPager!!.currentPage!!
        waitFor("the image") { imagePage.mainLayout!!.all<ImageView>().any { it.drawable != null } }

        root.onContentItemClicked(item("item-movie"))
        // Built straight from the intent that root started, so the controller can drive pause and
        // resume.
        val controller = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, next(root, TWXDetailCollectionActivity::class.java)).setup()
        val movie = controller.get()
        waitFor("the movie page") { (movie.itemsPager?.currentPage as? TWXDetailPageMovie)?.contentUrl != null }
        val page = movie.itemsPager!!.currentPage as TWXDetailPageMovie
        val player = page.mainLayout!!.all<TWXMoviePlayer>().single().getPlayer()!!
        waitFor("the movie") { player.currentMediaItem != null }
        // The media URI is the server base URL from twx_settings.json followed by
        // files/sample.mp4.
        assertEquals(TWXSampleFixture.serverUrl + "files/sample.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        player.play()
        // Pausing the activity clears playWhenReady and resuming sets it again, so play follows
        // the lifecycle.
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        player.seekTo(1500)
        // onUnload stops play and rewinds: the position set to 1500 ms before it is back at 0.
        page.onUnload()
        assertFalse(player.playWhenReady)
        assertEquals(0, player.currentPosition)
    }

    @Test
    fun emptyDetailCollectionShowsAReloadButtonThatReadsTheItemsAgain() {
        // The edit changes the collection's id to col-empty, which has no items in Room, so the
        // empty view appears.
        val activity = detail(TWXStandInServer.DETAIL_COLLECTION, null) { id = "col-empty" }
        waitFor("the empty view") { activity.emptyView != null }
        val reload = activity.emptyView!!.all<Button>().single()
        // The item is moved into col-empty only after the empty view is up, so only the reload can
        // pick it up.
        query { db -> db.itemDao().insert(item("item-feature-offline").apply { collectionId = "col-empty" }) }
        reload.performClick()
        waitFor("the pager") { activity.itemsPager?.adapter?.count == 1 }
        // Once items exist, the empty view is removed and the field goes back to null.
        assertNull(activity.emptyView)
    }
}
