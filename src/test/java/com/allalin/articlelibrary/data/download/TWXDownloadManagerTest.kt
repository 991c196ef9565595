package com.allalin.articlelibrary.data.download

import android.os.Looper
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PROJECT_ID
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The job manager's stop and resume of a collection's offline download. */
@RunWith(RobolectricTestRunner::class)
class TWXDownloadManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = TWXStandInServer.start()

    @After
    fun down() {
        server.stop()
        TWXDatabaseHelper.closeDatabase()
    }

    @Test
    fun stoppingACollectionStopsEveryArticleJobAndAStartResumesIt() {
        TWXDatabaseHelper.closeDatabase()
        TWXDownloadManager::class.java.getDeclaredField("jobManager").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(TWXProjectActivity::class.java).setup()
        repeat(300) {
            if (shadowOf(app).peekNextStartedActivity() == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
        }
        val db = TWXDatabaseHelper.getDatabase(app)!!
        lateinit var data: Triple<TWXProject, TWXCollection, List<TWXContentItem>>
        thread {
            data = Triple(db.projectsDao().getProjectById(PROJECT_ID)!!, db.collectionsDao().getById("col-features")!!,
                db.itemDao().getAllFromCollectionId(PROJECT_ID, "col-features")!!)
        }.join()
        val (project, collection, items) = data
        val jobs = TWXDownloadManager.getJobManager(app)!!

        // While the pool is shut down, offline article jobs are registered but wait.
        jobs.stopDownloadingCollections(project, collection)
        val tags = listOf("a", "b", "c").map { "offline_col-features_$it" }
        tags.forEachIndexed { i, tag -> jobs.downloadArticle(tag, project, collection, items[i % items.size], true) }
        assertTrue(tags.all { jobs.isDownloadingArticle(it) })
        jobs.stopDownloadingCollections(project, collection)
        assertEquals(emptyList<String>(), tags.filter { jobs.isDownloadingArticle(it) })

        val done = CountDownLatch(1)
        val listener = object : TWXDownloadSubscribe.TWXDownloaderSubscriber {
            override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {}
            override fun onDownloadFailed(update: TWXArticleUpdate) {}
            override fun onDownloadOfflineComplete(downloadId: String) {
                if (downloadId == "col-features") done.countDown()
            }
        }
        TWXDownloadSubscribe.subscribe(listener)
        try {
            assertEquals("col-features", jobs.startDownloadingCollections(project, collection))
            assertTrue(done.await(20, TimeUnit.SECONDS))
            assertTrue(items.all { it.isDownloaded(app) })
        } finally {
            TWXDownloadSubscribe.remove(listener)
        }
    }
}
