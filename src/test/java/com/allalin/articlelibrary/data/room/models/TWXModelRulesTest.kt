package com.allalin.articlelibrary.data.room.models

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.TWXFileKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TWXModelRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun purchasedWhenFreeOrWhenItsProductIsRegistered() {
        val item = TWXContentItem().apply { productIdentifier = "reader.collection.paid" }
        val collection = TWXCollection().apply { productIdentifier = "reader.collection.paid" }
        val other = TWXContentItem().apply { productIdentifier = "reader.subscription.yearly" }
        assertFalse(item.isPurchased(context) || collection.isPurchased(context) || TWXContentItem().isPurchased(context))
        assertTrue(TWXContentItem().apply { free = true }.isPurchased(null))
        assertTrue(TWXCollection().apply { isFree = true }.isPurchased(null))

        TWXPreferences.registerPurchase("reader.collection.paid", context)
        assertTrue(item.isPurchased(context) && collection.isPurchased(context))
        assertFalse(other.isPurchased(context))
    }

    @Test
    fun contentIsLookedForWhereTheDownloadsPutIt() {
        val items = File(TWXFileKit.projectPath(context, "p"), "items")
        val pkg = TWXContentItem().apply { id = "i1"; projectId = "p"; hasContent = true; isPackaged = true; contentUrlString = "http://h/i1.zip" }
        val pdf = TWXContentItem().apply { id = "i2"; projectId = "p"; hasContent = true; contentUrlString = "http://h/doc/file.pdf?v=2" }
        assertEquals(File(items, "i1/index.html").path, pkg.localURL(context))
        assertEquals(File(items, "i2/file.pdf").path, pdf.localPath(context))
        assertEquals(pdf.localPath(context), pdf.localURL(context))
        assertFalse(pkg.isDownloaded(context) || pdf.isDownloaded(context))
        assertTrue(TWXContentItem().apply { contentType = "weblink" }.isDownloaded(context))

        File(pkg.localURL(context)!!).apply { parentFile!!.mkdirs(); writeText("<html/>") }
        assertTrue(pkg.isDownloaded(context))
        pkg.clearDiskCache(context)
        assertFalse(pkg.isDownloaded(context))
        // Content can be shown when it is local or can be fetched; else the message says why not.
        assertNull(pdf.validationErrors(context))
        assertEquals(context.getString(R.string.error_no_content_available),
            TWXContentItem().apply { hasContent = true }.validationErrors(context))

        val font = TWXCustomFont().apply { id = "f1"; fileName = "serif.ttf" }
        assertNull(font.getFontPath(context))
        val fontFile = File(TWXFileKit.templatesPath(context), "fonts/serif.ttf").apply { parentFile!!.mkdirs(); writeText("") }
        assertEquals(fontFile.path, font.getFontPath(context))
    }

    @Test
    fun coverUrlComesFromTheImageLibraryAndTakesTheSizeOnline() {
        val item = TWXContentItem()
        assertNull(item.getCoverImageUrl(true, 10, 10))
        item.imageLibrary = hashMapOf("thumb" to "http://h/t.png")
        assertEquals("http://h/t.png", item.getCoverImageUrl(false, 10, 10))
        item.imageLibrary!!["cover"] = "http://h/c.png?v=1"
        assertEquals("http://h/c.png?v=1&size=1000", item.getCoverImageUrl(true, 1000, 600))
        // The PDF screens ask for size 0 and strip "&size=0" (TWXNavigator).
        assertEquals("http://h/c.png?v=1", item.getCoverImageUrl(true, 0, 0)!!.replace("&size=0", ""))
        item.imageLibrary!!["cover"] = "http://h/c.png"
        assertFalse(item.getCoverImageUrl(true, 0, 0)!!.replace("&size=0", "").contains("size"))
    }
}
