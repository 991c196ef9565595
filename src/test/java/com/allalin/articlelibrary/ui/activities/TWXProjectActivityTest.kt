package com.allalin.articlelibrary.ui.activities

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PROJECT_ID
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.error.TWXErrorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

class TWXProjectActivityTest : TWXTestState() {
    private val server = TWXStandInServer.start()

    /**
     * Boolean extras are put as booleans and every other value is cast to String, so any other
     * type would throw. Returns the activity and the first intent it started.
     */
    private fun launch(vararg extras: Pair<String, Any>): Pair<TWXProjectActivity, Intent> {
        val intent = Intent(Intent.ACTION_MAIN).setClass(app, TWXProjectActivity::class.java)
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        val activity = Robolectric.buildActivity(TWXProjectActivity::class.java, intent).setup().get()
        return activity to next(activity)
    }

    @Test
    fun launcherStoresTheServersProjectAndOpensTheRootCollectionThenStartsOfflineFromTheStore() {
        val (_, started) = launch()
        assertEquals(TWXBrowseCollectionActivity::class.java.name, started.component!!.className)
        assertEquals(TWXStandInServer.ROOT_COLLECTION, started.getParcelableExtra<TWXCollection>("collection")!!.id)
        // The root is opened with "N" for its back button.
        assertEquals("N", started.getStringExtra("show.back.button"))
        query { db ->
            assertEquals("Sample Reader", db.projectsDao().getProjectById(PROJECT_ID)!!.title)
            assertEquals(8, db.itemDao().getCount(PROJECT_ID, TWXStandInServer.ROOT_COLLECTION))
            val paid = db.collectionsDao().getById(TWXStandInServer.PAID_COLLECTION)!!
            assertEquals(false, paid.free)
            assertEquals(TWXStandInServer.PAID_PRODUCT, paid.productIdentifier)
            assertEquals("detail", db.collectionsDao().getById(TWXStandInServer.DETAIL_COLLECTION)!!.openCollectionAs)
            assertEquals(2, db.durationDao().getByProjectId(PROJECT_ID)!!.size)
            assertEquals(2, db.itemStyleDao().getById(PROJECT_ID, "cell-card")!!.textLayers!!.size)
            assertEquals("Mountain lake", db.itemDao().getById("item-image")!!.textLibrary!!["title"])
        }
        // The country code comes from the server's answer and is kept in the reader settings.
        assertEquals("BE", TWXReaderSettings.getCountryCode())
        // The search file arrives after the root opens, so this polls until it is usable.
        waitFor("the search file") { TWXDatabaseHelper.canSearch(app, TWXProjectActivity.project!!) }
        assertTrue(server.requests.containsAll(listOf("application", "download/resources/$PROJECT_ID", "download/search/$PROJECT_ID")))

        // Server down, even when asked to reload: the stored project opens.
        server.stop()
        // Clears the in-memory project so the launch can only find it in Room; even with
        // shouldReload it opens the root.
        TWXProjectActivity.project = null
        val (_, offline) = launch("shouldReload" to true)
        assertEquals(TWXBrowseCollectionActivity::class.java.name, offline.component!!.className)
    }

    @Test
    fun closingWhileLoadingOpensNothingAndSettingsOpenAfterALoadErrorWithoutAProject() {
        val closed = Robolectric.buildActivity(TWXProjectActivity::class.java, Intent(app, TWXProjectActivity::class.java)).setup().get()
        // Cancel asks for confirmation. Waiting for the load to finish and then quiet() lets any
        // late result try to start something before the checks.
        closed.findViewById<View>(R.id.cancelButton).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the answer") { TWXProjectActivity.project != null }
        quiet()
        assertTrue(closed.isFinishing)
        assertNull(shadowOf(closed).nextStartedActivity)

        server.stop()
        // With the server down and no stored "new-project", loading fails and the settings button
        // appears; clicking it opens the dialog activity.
        val failed = Robolectric.buildActivity(TWXProjectActivity::class.java, Intent(app, TWXProjectActivity::class.java).putExtra("project-id", "new-project")).setup().get()
        waitFor("the load error") { failed.settingsButton!!.visibility == View.VISIBLE }
        failed.settingsButton!!.performClick()
        open<TWXDialogActivity>(failed)
    }

    @Test
    fun anUnknownProjectShowsTheServersErrorInTheErrorView() {
        // An unknown project id gets the server's error, which is shown in the error activity
        // while the launcher finishes. Nothing is stored.
        val (launcher, started) = launch("project-id" to "no-such-project")
        assertEquals(TWXErrorActivity::class.java.name, started.component!!.className)
        assertTrue(launcher.isFinishing)
        val error = Robolectric.buildActivity(TWXErrorActivity::class.java, started).setup().get()
        assertEquals("Invalid app key", error.findViewById<TextView>(R.id.txtErrorMessage).text.toString())
        assertNull(query { it.projectsDao().getProjectById("no-such-project") })
    }

    @Test
    fun reloadsMergeTheAnswerKeepingLocalStateAndA304LeavesTheStoreAsIs() {
        // The first answer is stored; the next asks with the country code it brought, then with the answer's ETag.
        assertEquals(200, TWXSampleFixture.application(true))
        TWXSampleFixture.application(true)
        // 1,000,000 ms after the epoch; a marker value that a reload must not overwrite.
        val visit = Date(1_000_000)
        query { db ->
            db.collectionsDao().updateIsOffline(TWXStandInServer.DETAIL_COLLECTION, PROJECT_ID, true)
            db.itemDao().insert(db.itemDao().getById("item-article")!!.apply { lastVisit = visit })
            db.itemDao().insert(TWXContentItem().apply { id = "item-gone"; projectId = PROJECT_ID; collectionId = TWXStandInServer.ROOT_COLLECTION })
        }
        // On 304 nothing is merged, so the extra row stays: 8 served items plus item-gone gives 9.
        assertEquals(304, TWXSampleFixture.application(true))
        assertEquals(9, query { it.itemDao().getCount(PROJECT_ID, TWXStandInServer.ROOT_COLLECTION) })
        // A full 200 answer drops rows the server no longer lists but keeps the offline flag and
        // last visit.
        assertEquals(200, TWXSampleFixture.application(false))
        query { db ->
            assertNull(db.itemDao().getById("item-gone"))
            assertTrue(db.collectionsDao().getById(TWXStandInServer.DETAIL_COLLECTION)!!.offline)
            assertFalse(db.collectionsDao().getById(TWXStandInServer.ROOT_COLLECTION)!!.offline)
            assertEquals(visit, db.itemDao().getById("item-article")!!.lastVisit)
        }
    }
}
