/*
 * Helpers shared by the detail and dialog tests that load the sample publication through the app's
 * own code and read its rows back from Room. load starts the server and runs
 * TWXDownloadingActivity with reloadData, so the project is fetched and stored the way the app
 * does it. application calls ApplicationCalls directly and turns its callback into a status code.
 * collection and item read rows by id and fail through !! on a missing one.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.app.Activity
import android.content.Intent
import com.allalin.articlelibrary.TWXTestState.Companion.app
import com.allalin.articlelibrary.TWXTestState.Companion.query
import com.allalin.articlelibrary.TWXTestState.Companion.waitFor
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import org.robolectric.Robolectric
import java.io.File

/** The sample publication loaded from the stand-in server as the reload screen or the launcher loads it. */
object TWXSampleFixture {
    /**
     * Set by load; reading it before any load throws UninitializedPropertyAccessException.
     */
    lateinit var server: TWXStandInServer
    /**
     * Read from the app's raw settings file on every access, relative to the directory the tests
     * run in.
     */
    val serverUrl get() = org.json.JSONObject(File("src/main/res/raw/twx_settings.json").readText()).getString("api_base_url")

    fun load(): TWXProject {
        server = TWXStandInServer.start()
        val loading = Robolectric.buildActivity(TWXDownloadingActivity::class.java, Intent(app, TWXDownloadingActivity::class.java)
            .putExtra("project", TWXProject().apply { id = TWXStandInServer.PROJECT_ID }).putExtra("reloadData", true)).setup().get()
        // The loading screen finishes once the load is over; only then is the project row in Room.
        waitFor("the project") { loading.isFinishing }
        return query { it.projectsDao().getProjectById(TWXStandInServer.PROJECT_ID) }!!
    }

    /** Runs the project call as the launcher does; returns the code it reports (-1: a failure). */
    fun application(useCache: Boolean, host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()): Int {
        // Stays null until one of the two callbacks runs, which is what the wait below checks.
        var code: Int? = null
        ApplicationCalls.application(host, TWXStandInServer.PROJECT_ID, "", useCache, object : TWXRetroCallback<Void>() {
            override fun onResponse(c: Int, objectT: Void?) { code = c }
            override fun onFailure(t: Throwable?) { code = -1 }
        })
        waitFor("the application call") { code != null }
        return code!!
    }

    fun collection(id: String): TWXCollection = query { it.collectionsDao().find(id) }!!
    fun item(id: String): TWXContentItem = query { it.itemDao().getById(id) }!!
}
