/*
 * Tests sharing. navigateToShare downloads the item's cover, copies it to the external pictures
 * folder and offers it in a chooser with subject and text. The chooser's callback PendingIntent
 * reaches ApplicationSelectorReceiver, which writes a social-share analytics row naming the chosen
 * app. The PDF handler instead offers a copy of the PDF named after the item's title. The
 * analytics rows are read straight from the Room database with raw SQL.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.detail.article.pdf.TWXPdfHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class TWXShareTest : TWXTestState() {
    private val project = TWXProject().apply { id = TWXStandInServer.PROJECT_ID }
    private val collection = TWXCollection().apply { id = "col-root"; name = "root" }

    private fun item(id: String, title: String, sharingText: String?, url: String) = TWXContentItem().apply {
        this.id = id; this.title = title; name = id; this.sharingText = sharingText; articleUrl = url
        imageLibrary = hashMapOf("cover" to "http://127.0.0.1:8765/twx/reader/3/files/cover-welcome.png")
    }

    /**
     * Parses the json column of each social-share analytics row into a JSONObject, in cursor
     * order.
     */
    private fun shares() = query { db ->
        db.openHelper.readableDatabase.query("SELECT json FROM analytics WHERE event = 'social-share'").use { c -> List(c.count) { c.moveToPosition(it); JSONObject(c.getString(0)) } }
    }

    @Test
    fun shareOffersTheCoverOrThePdfWithTheTextAndRecordsTheAppChosen() {
        val server = TWXStandInServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TWXTasks.performStartupTasks(activity, project)
        TWXNavigator.navigateToShare(project, collection, item("item-article", "Welcome", "Welcome to the Sample Reader", "https://example.org/welcome"), activity)
        val chooser = next(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", send.type)
        assertEquals("Welcome", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The text is the sharing text, a space, then the article URL.
        assertEquals("Welcome to the Sample Reader https://example.org/welcome", send.getStringExtra(Intent.EXTRA_TEXT))
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.allalin.articlelibrary.provider", image.authority)
        // The cover was fetched from the server and written non-empty under the name the content
        // URI ends with.
        assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), image.lastPathSegment!!).length() > 0)
        assertTrue(server.requests.contains("files/cover-welcome.png"))

        // The chooser tells the receiver which app was picked: its label, or its package when it has none.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.mail"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.mail"; nonLocalizedLabel = "Mail" }
        })
        // FLAG_NO_CREATE returns only an existing PendingIntent, so the !! checks that sharing
        // registered one for the receiver.
        val sender = PendingIntent.getBroadcast(app, 0, Intent(app, ApplicationSelectorReceiver::class.java), PendingIntent.FLAG_NO_CREATE)!!
        for (pkg in listOf("org.example.mail", "org.example.unknown")) {
            // Fills in the chosen component the way the system does when the user picks an app.
            sender.send(app, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName(pkg, "$pkg.Share")))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The rows are written off the test thread; this waits up to 100 × 50 ms (about 5 s) for
        // both.
        repeat(100) { if (shares().size < 2) Thread.sleep(50) }
        assertEquals(setOf("Mail", "org.example.unknown"), shares().map { it.getString("share_medium") }.toSet())
        // owner_uuid holds the shared item's id.
        assertEquals("item-article", shares()[0].getString("owner_uuid"))

        // The PDF viewer's share button sends the PDF file itself.
        val pdf = File(app.filesDir, "report.pdf").apply { writeBytes(File(TWXStandInServer.DATA, "files/sample.pdf").readBytes()) }
        // With no sharing text, the text sent is the article URL alone.
        TWXPdfHandler(project, collection, item("item-pdf", "Report", null, "https://example.org/report.pdf")).onShareButtonClicked(activity, pdf.path)
        val pdfSend = next(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", pdfSend.type)
        assertEquals("https://example.org/report.pdf", pdfSend.getStringExtra(Intent.EXTRA_TEXT))
        val copy = pdfSend.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The copy is named after the title plus ".pdf", "Report.pdf", and matches the source's
        // length.
        assertEquals("Report.pdf", copy.lastPathSegment)
        assertEquals(pdf.length(), File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Report.pdf").length())
    }
}
