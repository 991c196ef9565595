package com.allalin.articlelibrary.ui.activities.detail

import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.collection
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.context
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.item
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.next
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.views
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture.waitFor
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageImage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageMovie
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.webview.TWXWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TWXDetailCollectionActivityTest {
    @After
    fun stop() = TWXSampleFixture.server.stop()

    private fun detail(collection: TWXCollection, itemId: String?) = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java,
        Intent(context, TWXDetailCollectionActivity::class.java).putExtra("project", TWXSampleFixture.load()).putExtra("collection", collection)
            .putExtra("contentItem", itemId?.let { item(it) }))

    /** The web page's article as the web view would show it, once the page has it. */
    private fun article(page: TWXDetailPageWebviewer, itemId: String): String {
        val html = File(item(itemId).localFolderPath("index.html", context))
        waitFor("the article of $itemId") { html.exists() && page.mainLayout?.getChildAt(0) !is android.widget.ProgressBar }
        page.onFinishedLoading()
        assertEquals("file://" + html.path, shadowOf(page.mainLayout!!.getChildAt(0) as TWXWebView).lastLoadedUrl)
        return html.readText()
    }

    @Test
    fun detailCollectionOpensOnTheTappedItemShowsItsWrittenArticleAndSwipes() {
        val activity = detail(collection(TWXStandInServer.DETAIL_COLLECTION), "item-feature-search").setup().get()
        val pager = activity.itemsPager!!
        waitFor("the pager") { pager.adapter?.count == 2 }
        assertEquals(1, pager.currentItem)
        assertTrue(article(pager.currentPage as TWXDetailPageWebviewer, "item-feature-search").contains("<h1>Search everything</h1>"))
        pager.currentItem = 0
        assertTrue(article(pager.currentPage as TWXDetailPageWebviewer, "item-feature-offline").contains("<h1>Reading offline</h1>"))
    }

    @Test
    fun tappedImageAndMovieOpenTheirOwnPages() {
        val root = Robolectric.buildActivity(TWXBrowseCollectionActivity::class.java, Intent(context, TWXBrowseCollectionActivity::class.java)
            .putExtra("project", TWXSampleFixture.load()).putExtra("collection", collection(TWXStandInServer.ROOT_COLLECTION))).setup().get()
        root.onContentItemClicked(item("item-image"))
        val image = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, next(root, TWXDetailCollectionActivity::class.java)).setup().get()
        waitFor("the image page") { image.itemsPager?.currentPage is TWXDetailPageImage }
        assertEquals(1, image.itemsPager!!.adapter!!.count)
        val imagePage = image.itemsPager!!.currentPage!!
        waitFor("the image") { views(imagePage.mainLayout!!).filterIsInstance<ImageView>().any { it.drawable != null } }

        root.onContentItemClicked(item("item-movie"))
        val controller = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, next(root, TWXDetailCollectionActivity::class.java)).setup()
        val movie = controller.get()
        waitFor("the movie page") { (movie.itemsPager?.currentPage as? TWXDetailPageMovie)?.contentUrl != null }
        val page = movie.itemsPager!!.currentPage as TWXDetailPageMovie
        val player = views(page.mainLayout!!).filterIsInstance<TWXMoviePlayer>().single().getPlayer()!!
        waitFor("the movie") { player.currentMediaItem != null }
        assertEquals(TWXSampleFixture.serverUrl + "files/sample.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        player.play()
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        player.seekTo(1500)
        page.onUnload()
        assertFalse(player.playWhenReady)
        assertEquals(0, player.currentPosition)
    }

    @Test
    fun emptyDetailCollectionShowsAReloadButtonThatReadsTheItemsAgain() {
        val empty = collection(TWXStandInServer.DETAIL_COLLECTION).apply { id = "col-empty" }
        val activity = detail(empty, null).setup().get()
        waitFor("the empty view") { activity.emptyView != null }
        val reload = views(activity.emptyView!!).filterIsInstance<Button>().single()
        TWXSampleFixture.query { db -> db.itemDao().insert(item("item-feature-offline").apply { collectionId = "col-empty" }) }
        reload.performClick()
        waitFor("the pager") { activity.itemsPager?.adapter?.count == 1 }
        assertNull(activity.emptyView)
    }
}
