/*
 * Launches the app from TWXProjectActivity against the server from TWXStandInServer.start() and
 * follows the analytics it stores and uploads. Events are read back two ways: from the Room tables
 * analytics_data and analytics through raw SQL, and from the server's recorded posts. On
 * "analytics-submit" each post body is one JSON object; on "analytics/submit" each line is one.
 * Uploads are awaited after toBackground, so the tests alternate resume and toBackground to end
 * sessions and start new ones.
 */
package com.allalin.articlelibrary.util.analytics

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.SignInRunnable
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

/** The sample publication run by the app against the stand-in server: analytics of both kinds, sessions, the gate. */
class TWXAnalyticsTest : TWXTestState() {
    /**
     * Replaced by a new server in the failed-upload test, and every helper reads this field, so
     * they always see the latest server.
     */
    private lateinit var server: TWXStandInServer

    @Before
    fun up() {
        // Started before the app is launched so its first uploads already have somewhere to go.
        server = TWXStandInServer.start()
    }

    @Suppress("UNCHECKED_CAST")
    private fun build(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    /** Launches the app as Android does and follows it to the root collection's screen. */
    private fun startApp(): ActivityController<Activity> {
        var screen = build(Intent(Intent.ACTION_MAIN).setClass(app, TWXProjectActivity::class.java))
        // Each screen before the browse screen starts another; next() returns that started Intent,
        // which is built in turn.
        while (screen.get() !is TWXBrowseCollectionActivity) screen = build(next())
        return screen
    }

    /** Leaves the app for longer than the activity-transition timer, so the app counts as in the background. */
    private fun toBackground(screen: ActivityController<Activity>) {
        screen.pause()
        waitFor("the background") { app.wasInBackground }
    }

    /**
     * Reads the first column of every row; a null becomes "", so the list has one entry per row.
     */
    private fun rows(sql: String) = query { db ->
        db.openHelper.readableDatabase.query(sql).use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) ?: "" } }
    }

    /**
     * optJSONArray gives null when a post lacks that kind, and ?: 0 turns it into an empty list,
     * so such posts add nothing.
     */
    private fun oldEvents(kind: String) = server.posts("analytics-submit").flatMap {
        val list = JSONObject(it.body).getJSONObject("analyticsData").optJSONArray(kind)
        List(list?.length() ?: 0) { i -> list!!.getJSONObject(i) }
    }

    /**
     * Blank lines are dropped before each remaining line is parsed as its own JSON object.
     */
    private fun newEvents() = server.posts("analytics/submit").flatMap { post -> post.body.lines().filter { it.isNotBlank() }.map { JSONObject(it) } }

    private fun newTypes() = newEvents().map { it.getString("event_type") }

    @Test
    fun viewsOfCollectionsAndItemsReachTheServerInBothFormats() {
        val browse = startApp()
        val project = (browse.get() as TWXBrowseCollectionActivity).project!!
        val root = (browse.get() as TWXBrowseCollectionActivity).collection!!
        val image = query { it.itemDao().getById("item-image")!! }
        TWXNavigator.navigateToContentItem(image, root, project, 0, browse.get())
        val detail = build(next(null, TWXDetailCollectionActivity::class.java))
        // The item view must be stored locally before going to the background, so the upload
        // includes it.
        waitFor("the item view stored") { rows("SELECT event FROM analytics").contains("view-content-item") }
        toBackground(detail)

        // At least two old-format views are needed: one for the collection and one for the content
        // item.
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
        // Sent rows are deleted: old-format 'views' rows in analytics_data and new-format 'view-'
        // rows in analytics.
        waitFor("the sent views deleted") {
            (rows("SELECT event FROM analytics_data WHERE event = 'views'") + rows("SELECT event FROM analytics WHERE event LIKE 'view-%'")).isEmpty()
        }
    }

    @Test
    fun goingToTheBackgroundEndsTheSessionAndComingBackStartsANewOne() {
        val browse = startApp()
        toBackground(browse)
        waitFor("the first session") { oldEvents("sessions").size == 1 }
        browse.resume()
        // Resuming clears the background flag at once.
        assertTrue(!app.wasInBackground)
        toBackground(browse)
        // Each session sends its own start in the new format; here only one end is required.
        waitFor("the second session") { oldEvents("sessions").size == 2 && newTypes().count { it == "session-start" } == 2 && "session-end" in newTypes() }
        val sessions = oldEvents("sessions")
        // Each session starts no later than it ends, and the first ends no later than the second
        // starts.
        assertTrue(sessions.all { it.getLong("start_data") <= it.getLong("end_time") })
        assertTrue(sessions[0].getLong("end_time") <= sessions[1].getLong("start_data"))
    }

    @Test
    fun signingInEndsTheSessionAndLogsTheLastViewAgainWithTheToken() {
        val browse = startApp()
        val screen = browse.get() as TWXBrowseCollectionActivity
        toBackground(browse)
        waitFor("the first session") { oldEvents("sessions").size == 1 }
        browse.resume()
        var signedIn = false
        // run() executes on a worker thread that is joined. The callback may still come later, so
        // signedIn is awaited separately.
        thread {
            SignInRunnable(app, Uri.parse("?username=reader&password_value=secret"), screen.project!!, screen.collection!!,
                object : TWXRetroCallback<Any?>() { override fun onResponse(code: Int, objectT: Any?) { signedIn = true } }).run()
        }.join()
        waitFor("the sign-in") { signedIn }
        // The sign-in ends the running session itself, without a trip to the background.
        waitFor("the session ended by the sign-in") { oldEvents("sessions").size == 2 }
        toBackground(browse)
        waitFor("the session after the sign-in") { oldEvents("sessions").size == 3 }
        val views = oldEvents("views")
        // No view carries a session field, and after the sign-in a collection view is logged again
        // with the user's entitlement token.
        assertTrue(views.none { it.has("start_data") })
        assertTrue(views.any { it.getString("view_type") == "collection" && it.optString("entitlement_token") == "token-reader" })
    }

    @Test
    fun failedUploadsStayStoredAndAreSentAgain() {
        val browse = startApp()
        // With the server stopped, both upload formats fail when the app goes to the background.
        server.stop()
        toBackground(browse)
        waitFor("both uploads to fail") {
            ShadowLog.getLogs().count { it.msg.contains("] Dispatch Error") } >= 2 &&
                rows("SELECT event FROM analytics_data WHERE session_id IS NULL").contains("views") &&
                rows("SELECT event FROM analytics WHERE session_id IS NOT NULL").isEmpty()
        }
        assertTrue(rows("SELECT event FROM analytics").contains("view-collection"))

        server = TWXStandInServer.start()
        browse.resume()
        toBackground(browse)
        // The next trip to the background sends the stored events again.
        waitFor("the stored events sent again") { oldEvents("views").isNotEmpty() && newTypes().contains("view-collection") }
        // Each stored event arrives exactly once, so retries do not duplicate them.
        assertEquals(1, oldEvents("views").size)
        assertEquals(1, newTypes().count { it == "view-collection" })
    }

    @Test
    fun nothingIsStoredOrSentWhenAnalyticsAreTurnedOffInSettings() {
        // Turned off before launch, so no event of the whole run is stored.
        TWXPreferences.setSendAnalyticsData(false, app)
        val browse = startApp()
        toBackground(browse)
        browse.resume()
        toBackground(browse)
        // There is nothing to wait for. A fixed pause followed by draining the main looper gives
        // any upload a chance to happen before checking that none did.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), rows("SELECT event FROM analytics_data") + rows("SELECT event FROM analytics"))
        assertEquals(emptyList<String>(), server.posts.map { it.path }.filter { it.contains("analytics") })
    }
}
