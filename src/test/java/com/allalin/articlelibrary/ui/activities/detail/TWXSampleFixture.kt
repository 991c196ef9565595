package com.allalin.articlelibrary.ui.activities.detail

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The sample publication loaded from the stand-in server as the reload screen loads it, and ways to wait and follow screens. */
object TWXSampleFixture {
    val context get() = RuntimeEnvironment.getApplication()
    lateinit var server: TWXStandInServer
    val serverUrl get() = org.json.JSONObject(File("src/main/res/raw/twx_settings.json").readText()).getString("api_base_url")

    fun load(): TWXProject {
        server = TWXStandInServer.start()
        TWXDatabaseHelper.closeDatabase()
        TWXDownloadManager::class.java.getDeclaredField("jobManager").apply { isAccessible = true }.set(null, null)
        context.filesDir.deleteRecursively()
        val loading = Robolectric.buildActivity(TWXDownloadingActivity::class.java, Intent(context, TWXDownloadingActivity::class.java)
            .putExtra("project", TWXProject().apply { id = TWXStandInServer.PROJECT_ID }).putExtra("reloadData", true)).setup().get()
        waitFor("the project") { loading.isFinishing }
        return query { it.projectsDao().getProjectById(TWXStandInServer.PROJECT_ID) }!!
    }

    fun <T> query(q: (com.allalin.articlelibrary.data.room.TWXDatabase) -> T): T {
        var result: T? = null
        kotlin.concurrent.thread { result = q(TWXDatabaseHelper.getDatabase(context)!!) }.join()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    fun collection(id: String): TWXCollection = query { it.collectionsDao().find(id) }!!
    fun item(id: String): TWXContentItem = query { it.itemDao().getById(id) }!!

    fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun views(v: android.view.View): List<android.view.View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Waits for the next screen [from] starts and checks its class. */
    fun next(from: Activity, cls: Class<*>): Intent {
        waitFor("a start of ${cls.simpleName}") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        if (intent.component?.className != cls.name) fail("started ${intent.component ?: intent.action}, not ${cls.simpleName}")
        return intent
    }
}
