/*
 * Exercises the page element models and the thumbnail view holder. The first test builds a page
 * holding a button, an image sequence and a scrollable, and checks their computed values. It then
 * shows one background slice through a RecyclerView whose adapter binds TWXTumbnailHolder, and
 * checks what a holder unbound mid-decode keeps. The other tests check elevation by container,
 * validity, reverse frame names and how a scrollable cuts its background into slices.
 */
package com.allalin.pageslibrary

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.TWXTestState
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.TWXState
import com.allalin.pageslibrary.models.background.TWXTumb
import com.allalin.pageslibrary.viewholders.background.TWXTumbnailHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@GraphicsMode(GraphicsMode.Mode.LEGACY)
class TWXPagesLibraryTest : TWXTestState() {
    /** The README's example: a page adapter showing each background slice from the page's thumbnail. */
    class SlicesAdapter(listener: Listener, scale: Double, private val slices: List<TWXTumb>) :
        TWXArticleRecyclerPageAdapter(listener, scale) {
        /**
         * Every position uses a TWXTumbnailHolder, so the bind below can cast to it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TWXTumbnailHolder(parent.context)
        override fun getItemCount() = slices.size
        /**
         * Each slice is bound with this adapter, whose Listener supplies the thumbnail file.
         */
        override fun onBindViewHolder(holder: TWXBaseArticleViewHolder<*, *>, position: Int) =
            (holder as TWXTumbnailHolder).onBind(slices[position], this, false)
    }

    @Test
    fun readmeExampleBuildsAPageAndShowsAThumbnailRegion() {
        // The thumbnail is half the page size on each axis, so a slice's pixel region is its page
        // frame halved.
        val thumbnail = File(app.cacheDir, "page-thumb.png") // 500 x 1000 px for a 1000 x 2000 page
        // Written with ImageIO on the JVM; only the image's size matters to the test.
        ImageIO.write(BufferedImage(500, 1000, BufferedImage.TYPE_INT_RGB), "png", thumbnail)

        // README example begins
        val page = TWXPage("page-1", 0.0, 2000.0, 0.0, 1000.0)
        // Coordinates read as top, bottom, left, right, as the page (0, 2000, 0, 1000) and its
        // top-quarter slice (0, 500, 0, 1000) show.
        val button = TWXButton("buy", 100.0, 200.0, 100.0, 400.0).apply { normal = "buy.png"; click = "buy-down.png" }
        val spin = TWXImageSequence("spin", 300.0, 700.0, 0.0, 1000.0).apply { basepath = "img/spin"; format = "jpg"; count = 24 }
        val gallery = TWXScrollable("gallery", 800.0, 1400.0, 0.0, 1000.0).apply { setContentW(3000f); setContentH(600f) }
        listOf(button, spin, gallery).forEach(page::addElement)

        button.reset()                        // normalIsVisible() == true
        button.toggle()                       // normalIsVisible() == false
        val firstFrame = spin.firstImageUrl   // "img/spin_000.jpg"
        val contentW = gallery.getContentW(1.0) // 3000
        // 3000 px of content across a 1000 px wide viewport gives three columns, each as high as
        // the 600 px content.
        val slices = gallery.getElements()!!.filterIsInstance<TWXTumb>() // 3 columns of 1000 x 600

        // The parent is the page, so the slice maps onto the page's thumbnail.
        val top = TWXTumb("top", 0.0, 500.0, 0.0, 1000.0).apply { setParent(page) }
        val listener = object : TWXArticleRecyclerPageAdapter.Listener {
            override fun getTumbUrl(tumb: TWXTumb?) = thumbnail
            // Rethrowing turns any page exception into a test failure.
            override fun onArticlePageException(exception: Exception) = throw exception
        }
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            adapter = SlicesAdapter(listener, 1.0, listOf(top))
            // Measuring and laying out the list makes it create and bind its first child without
            // being attached to a window.
            measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 500, 1000)
        }
        // README example ends
        assertFalse(button.normalIsVisible())
        button.toggle()
        assertTrue(button.normalIsVisible())
        button.reset()
        assertTrue(button.normalIsVisible())
        assertEquals("img/spin_000.jpg", firstFrame)
        assertEquals(3000, contentW)
        assertEquals(600, gallery.getContentH(1.0))
        assertEquals(listOf(0.0, 1000.0, 2000.0), slices.map { it.left })
        assertTrue(slices.all { it.width == 1000.0 && it.height == 600.0 && it.getParent() === gallery })

        // The top quarter of the page is the top quarter of the 500 x 1000 thumbnail.
        val image = (list.getChildAt(0) as android.widget.ImageView)
        // Decoding is asynchronous, so the main looper is drained for up to 10 s until the image
        // gets a drawable.
        val end = System.currentTimeMillis() + 10_000
        while (image.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // The slice covers rows 0 to 500 of a 2000 px page, which is 250 of the thumbnail's 1000
        // px, at its full 500 px width.
        assertEquals(500 to 250, bitmap.width to bitmap.height)

        // A holder unbound before its decode ends keeps its view empty.
        val holder = list.getChildViewHolder(image) as TWXTumbnailHolder
        // Rebinding starts another decode, and the immediate unbind must keep its result from
        // reaching the view.
        holder.onBind(top, list.adapter as TWXArticleRecyclerPageAdapter, false)
        holder.onUnBind()
        // About a second of looper idling, long enough for the discarded decode to finish.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // The drawable remains but no longer holds a bitmap.
        assertEquals(null, (image.drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun elementsAreValidWithASizeAndRiseByTheirContainer() {
        val page = TWXPage("p", 0.0, 100.0, 0.0, 100.0)
        val state = TWXState("s", 0.0, 100.0, 0.0, 100.0)
        val scroll = TWXScrollable("c", 0.0, 100.0, 0.0, 100.0)
        val button = TWXButton("b", 0.0, 10.0, 0.0, 10.0)
        val spin = TWXImageSequence("i", 0.0, 10.0, 0.0, 10.0)
        // Elevation depends on the element's kind and its container's kind, and is 0 without a
        // container.
        assertEquals(listOf(21, 21, 12, 0), listOf(page, state, scroll, null).map { button.getElevation(it) })
        assertEquals(listOf(5, 19, 11, 0), listOf(page, state, scroll, null).map { spin.getElevation(it) })
        assertEquals(listOf(13, 13), listOf(page, null).map { scroll.getElevation(it) })

        // Each valid element has a nonzero height and width.
        assertTrue(button.isValid() && spin.isValid() && scroll.isValid())
        // Top and bottom are both 10, so the height is zero.
        assertFalse(TWXButton("b", 10.0, 10.0, 0.0, 10.0).isValid())
        // Left 5 and right 0 give a negative width.
        assertFalse(TWXImageSequence("i", 0.0, 10.0, 5.0, 0.0).isValid())
        // A negative content width makes even a well-sized scrollable invalid.
        scroll.setContentW(-1f)
        assertFalse(scroll.isValid())

        // Reverse play starts at the last frame, numbered on three digits.
        spin.basepath = "a/seq"; spin.format = "png"; spin.isReverse = true
        // Reversed, the first frame is the last one, count - 1, on three digits: 5 gives 004 and
        // 150 gives 149.
        assertEquals(listOf("a/seq_004.png", "a/seq_011.png", "a/seq_149.png"),
            listOf(5, 12, 150).map { spin.count = it; spin.firstImageUrl })
    }

    private fun scrollable(w: Float, h: Float, zoom: Boolean) =
        TWXScrollable("s", 0.0, 400.0, 0.0, 500.0).apply { setContentW(w); setContentH(h); isEnableZooming = zoom }

    @Test
    fun aScrollableSlicesItsBackgroundByZoomAndOverflow() {
        // Each slice is listed as left, top, width and height.
        fun frames(s: TWXScrollable) = s.getElements()!!.map { listOf(it.left, it.top, it.width, it.height) }
        // Zooming: slices of the viewport in both directions; the scale shows the whole content.
        val zoom = scrollable(1000f, 800f, true)
        // The 1000 x 800 content is twice the 500 x 400 viewport in each direction, giving 2 x 2
        // slices.
        assertEquals(4, frames(zoom).size)
        assertEquals(0.5f, scrollable(2000f, 800f, true).fullVisibleScale, 0.0001f)
        // Without zooming the scale stays 1, whatever the content size.
        assertEquals(1f, scrollable(2000f, 800f, false).fullVisibleScale, 0f)
        // Content far larger than the viewport both ways: one slice.
        assertEquals(listOf(listOf(0.0, 0.0, 1000.0, 1000.0)), frames(scrollable(1000f, 1000f, false)))
        // Otherwise the axis that overflows more is cut: columns, or rows.
        assertEquals(listOf(0.0, 500.0, 1000.0), frames(scrollable(1500f, 420f, false)).map { it[0] })
        // Height overflows twofold (800 over 400) against 1.04 for width (520 over 500), so rows
        // start every 400 px.
        assertEquals(listOf(0.0, 400.0), frames(scrollable(520f, 800f, false)).map { it[1] })
        // Slices are made once.
        val once = scrollable(1500f, 420f, false)
        // A second call returns the same slices rather than cutting new ones.
        assertEquals(frames(once), frames(once))
        // Scroll positions keep their sign at a scale.
        once.setContentX(-30f)
        // The unscaled getter gives the magnitude, 30, while the scaled one keeps the sign: -30 ×
        // 2 = -60.
        assertEquals(30.0, once.getContentX(), 0.0)
        assertEquals(-60, once.getContentX(2.0))
        // 333.3 × 1.5 = 499.95, which comes back as 500.
        assertEquals(500, scrollable(333.3f, 10f, false).getContentW(1.5))
    }
}
