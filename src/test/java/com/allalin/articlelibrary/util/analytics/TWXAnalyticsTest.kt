package com.allalin.articlelibrary.util.analytics

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

/** The sample publication run by the app against the stand-in server: analytics of both kinds, sessions, the gate. */
@RunWith(RobolectricTestRunner::class)
class TWXAnalyticsTest {
    private val app = RuntimeEnvironment.getApplication() as TWXReaderApplication
    private lateinit var server: TWXStandInServer

    @Before
    fun up() {
        // The services and the start-up state live for the process; each test is a new process here.
        for ((cls, name) in listOf(TWXAnalyticsService::class.java to "instance", TWXNewAnalyticsService::class.java to "instance",
                TWXTasks::class.java to "started", TWXTasks::class.java to "sessionStarted")) {
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "instance") null else false)
        }
        server = TWXStandInServer.start()
    }

    @After
    fun down() = server.stop()

    private fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        repeat(seconds * 20) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    /** Launches the app as Android does and follows it to the root collection's screen. */
    private fun startApp(): ActivityController<Activity> {
        var screen = open(Intent(Intent.ACTION_MAIN).setClass(app, TWXProjectActivity::class.java))
        while (screen.get() !is TWXBrowseCollectionActivity) {
            var next: Intent? = null
            waitFor("the next screen") { next = shadowOf(app).nextStartedActivity; next != null }
            screen = open(next!!)
        }
        return screen
    }

    /** Leaves the app for longer than the activity-transition timer, so the app counts as in the background. */
    private fun toBackground(screen: ActivityController<Activity>) {
        screen.pause()
        waitFor("the background") { app.isWasInBackground }
    }

    private fun query(sql: String): List<String> {
        val db = TWXDatabaseHelper.getDatabase(app)!!.openHelper.readableDatabase
        return db.query(sql).use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) ?: "" } }
    }

    private fun <T> inDatabase(block: () -> T): T {
        var result: T? = null
        thread { result = block() }.join()
        return result!!
    }

    private fun oldEvents(kind: String) = server.posts("analytics-submit").flatMap {
        val list = JSONObject(it.body).getJSONObject("analyticsData").optJSONArray(kind)
        List(list?.length() ?: 0) { i -> list!!.getJSONObject(i) }
    }

    private fun newEvents() = server.posts("analytics/submit").flatMap { post -> post.body.lines().filter { it.isNotBlank() }.map { JSONObject(it) } }

    private fun newTypes() = newEvents().map { it.getString("event_type") }

    @Test
    fun viewsOfCollectionsAndItemsReachTheServerInBothFormats() {
        val browse = startApp()
        val project = (browse.get() as TWXBrowseCollectionActivity).project!!
        val root = (browse.get() as TWXBrowseCollectionActivity).collection!!
        val image = inDatabase { TWXDatabaseHelper.getDatabase(app)!!.itemDao().getById("item-image")!! }
        TWXNavigator.navigateToContentItem(image, root, project, 0, browse.get())
        var next: Intent? = null
        waitFor("the item's screen") { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(TWXDetailCollectionActivity::class.java.name, next!!.component!!.className)
        val detail = open(next!!)
        waitFor("the item view stored") { query("SELECT event FROM analytics").contains("view-content-item") }
        toBackground(detail)

        waitFor("both uploads") { oldEvents("views").size >= 2 && newTypes().containsAll(listOf("view-collection", "view-content-item")) }
        val views = oldEvents("views").associateBy { it.getString("view_type") }
        assertEquals("col-root", views.getValue("collection").getString("collection_uuid"))
        assertEquals("browse", views.getValue("collection").getString("view_mode"))
        assertEquals("item-image", views.getValue("content-item").getString("content_item_uuid"))
        val item = newEvents().first { it.getString("event_type") == "view-content-item" }
        assertEquals("item-image", item.getString("owner_uuid"))
        assertEquals("col-root", item.getString("owner_parent_uuid"))
        assertEquals("sample-app", item.getString("app_key"))
        assertEquals("sample-app", JSONObject(server.posts("analytics-submit")[0].body).getString("appKey"))
        waitFor("the sent views deleted") {
            inDatabase { query("SELECT event FROM analytics_data WHERE event = 'views'") + query("SELECT event FROM analytics WHERE event LIKE 'view-%'") }.isEmpty()
        }
    }

    @Test
    fun goingToTheBackgroundEndsTheSessionAndComingBackStartsANewOne() {
        val browse = startApp()
        toBackground(browse)
        waitFor("the first session") { oldEvents("sessions").size == 1 }
        browse.resume()
        assertTrue(!app.isWasInBackground)
        toBackground(browse)
        waitFor("the second session") { oldEvents("sessions").size == 2 && newTypes().count { it == "session-start" } == 2 && "session-end" in newTypes() }
        val sessions = oldEvents("sessions")
        assertTrue(sessions.all { it.getLong("start_data") <= it.getLong("end_time") })
        assertTrue(sessions[0].getLong("end_time") <= sessions[1].getLong("start_data"))
    }

    @Test
    fun failedUploadsStayStoredAndAreSentAgain() {
        val browse = startApp()
        server.stop()
        toBackground(browse)
        waitFor("both uploads to fail") {
            ShadowLog.getLogs().count { it.msg.startsWith("[TwixlAnalytics] Dispatch Error") } >= 2 &&
                inDatabase { query("SELECT event FROM analytics_data WHERE session_id IS NULL") }.contains("views") &&
                inDatabase { query("SELECT event FROM analytics WHERE session_id IS NOT NULL") }.isEmpty()
        }
        assertTrue(inDatabase { query("SELECT event FROM analytics") }.contains("view-collection"))

        server = TWXStandInServer.start()
        browse.resume()
        toBackground(browse)
        waitFor("the stored events sent again") { oldEvents("views").isNotEmpty() && newTypes().contains("view-collection") }
        assertEquals(1, oldEvents("views").size)
        assertEquals(1, newTypes().count { it == "view-collection" })
    }

    @Test
    fun nothingIsStoredOrSentWhenAnalyticsAreTurnedOffInSettings() {
        TWXPreferences.setSendAnalyticsData(false, app)
        val browse = startApp()
        toBackground(browse)
        browse.resume()
        toBackground(browse)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), inDatabase { query("SELECT event FROM analytics_data") + query("SELECT event FROM analytics") })
        assertEquals(emptyList<String>(), server.posts.map { it.path }.filter { it.contains("analytics") })
    }
}
