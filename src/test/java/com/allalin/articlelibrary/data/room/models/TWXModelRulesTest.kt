/*
 * Tests rules kept by the models: purchase state, where content and fonts are looked for on disk,
 * and how the cover image URL is built. Free items and collections count as purchased even with a
 * null context; others need their product identifier registered through TWXPreferences. Content
 * paths lie under the project's items folder by item id. A packaged item points to its index.html,
 * while other items use the content URL's file name without folder or query. The cover URL prefers
 * the image library's cover over its thumb and takes a size when asked for online.
 */
package com.allalin.articlelibrary.data.room.models

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.TWXFileKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class TWXModelRulesTest : TWXTestState() {
    @Test
    fun purchasedWhenFreeOrWhenItsProductIsRegistered() {
        val item = TWXContentItem().apply { productIdentifier = "reader.collection.paid" }
        val collection = TWXCollection().apply { productIdentifier = "reader.collection.paid" }
        val other = TWXContentItem().apply { productIdentifier = "reader.subscription.yearly" }
        // Before any purchase is registered, a paid item, a paid collection and an item with no
        // product are all unpurchased.
        assertFalse(item.isPurchased(app) || collection.isPurchased(app) || TWXContentItem().isPurchased(app))
        // A null context is enough when free is set, so the free check needs no preferences.
        assertTrue(TWXContentItem().apply { free = true }.isPurchased(null))
        assertTrue(TWXCollection().apply { isFree = true }.isPurchased(null))

        TWXPreferences.registerPurchase("reader.collection.paid", app)
        assertTrue(item.isPurchased(app) && collection.isPurchased(app))
        // Registering one product leaves items with a different product unpurchased.
        assertFalse(other.isPurchased(app))
    }

    @Test
    fun contentIsLookedForWhereTheDownloadsPutIt() {
        val items = File(TWXFileKit.projectPath(app, "p"), "items")
        val pkg = TWXContentItem().apply { id = "i1"; projectId = "p"; hasContent = true; isPackaged = true; contentUrlString = "http://h/i1.zip" }
        val pdf = TWXContentItem().apply { id = "i2"; projectId = "p"; hasContent = true; contentUrlString = "http://h/doc/file.pdf?v=2" }
        // A packaged item's local URL is items/i1/index.html.
        assertEquals(File(items, "i1/index.html").path, pkg.localURL(app))
        // The file name comes from the URL's last path segment: "doc" and "?v=2" are dropped,
        // giving items/i2/file.pdf.
        assertEquals(File(items, "i2/file.pdf").path, pdf.localPath(app))
        // For an item that is not packaged, the local URL is the same as the local path.
        assertEquals(pdf.localPath(app), pdf.localURL(app))
        assertFalse(pkg.isDownloaded(app) || pdf.isDownloaded(app))
        // A weblink item counts as downloaded with no file on disk.
        assertTrue(TWXContentItem().apply { contentType = "weblink" }.isDownloaded(app))

        // Writing the index file makes the item downloaded, and clearDiskCache removes it again.
        File(pkg.localURL(app)!!).apply { parentFile!!.mkdirs(); writeText("<html/>") }
        assertTrue(pkg.isDownloaded(app))
        pkg.clearDiskCache(app)
        assertFalse(pkg.isDownloaded(app))
        // Content can be shown when it is local or can be fetched; else the message says why not.
        assertNull(pdf.validationErrors(app))
        // An item with content but no URL and nothing on disk gets the no-content message.
        assertEquals(app.getString(R.string.error_no_content_available),
            TWXContentItem().apply { hasContent = true }.validationErrors(app))

        val font = TWXCustomFont().apply { id = "f1"; fileName = "serif.ttf" }
        // The font path is null until the file exists under templatesPath/fonts.
        assertNull(font.getFontPath(app))
        val fontFile = File(TWXFileKit.templatesPath(app), "fonts/serif.ttf").apply { parentFile!!.mkdirs(); writeText("") }
        assertEquals(fontFile.path, font.getFontPath(app))
    }

    @Test
    fun coverUrlComesFromTheImageLibraryAndTakesTheSizeOnline() {
        val item = TWXContentItem()
        // With an empty image library there is no cover URL.
        assertNull(item.getCoverImageUrl(true, 10, 10))
        item.imageLibrary = hashMapOf("thumb" to "http://h/t.png")
        // With only a thumb, that URL is returned as it is when false is passed.
        assertEquals("http://h/t.png", item.getCoverImageUrl(false, 10, 10))
        item.imageLibrary!!["cover"] = "http://h/c.png?v=1"
        // The URL already has a query, so "&size=1000" is added using the first number; the 600
        // does not appear.
        assertEquals("http://h/c.png?v=1&size=1000", item.getCoverImageUrl(true, 1000, 600))
        // The PDF screens ask for size 0 and strip "&size=0" (TWXNavigator).
        assertEquals("http://h/c.png?v=1", item.getCoverImageUrl(true, 0, 0)!!.replace("&size=0", ""))
        // Even for a URL without a query, nothing containing size may be left once "&size=0" is
        // stripped.
        item.imageLibrary!!["cover"] = "http://h/c.png"
        assertFalse(item.getCoverImageUrl(true, 0, 0)!!.replace("&size=0", "").contains("size"))
    }
}
