package com.allalin.articlelibrary.data.download

import android.os.HandlerThread
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PROJECT_ID
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The job manager's stop and resume of a collection's offline download. */
class TWXDownloadManagerTest : TWXTestState() {
    /** Loads the sample project from the stand-in server; gives it, its Features collection and that collection's items. */
    private fun loadFeatures() = run {
        // The server is started before the activity is built so that the project load in the
        // activity's setup has something to reach.
        TWXStandInServer.start()
        Robolectric.buildActivity(TWXProjectActivity::class.java).setup()
        next()
        query { db ->
            Triple(db.projectsDao().getProjectById(PROJECT_ID)!!, db.collectionsDao().getById("col-features")!!,
                db.itemDao().getAllFromCollectionId(PROJECT_ID, "col-features")!!)
        }
    }

    @Test
    fun stoppingACollectionStopsEveryArticleJobAndAStartResumesIt() {
        val (project, collection, items) = loadFeatures()
        val jobs = TWXDownloadManager.getJobManager(app)!!

        // While the pool is shut down, offline article jobs are registered but wait.
        jobs.stopDownloadingCollections(project, collection)
        // The three tags are "offline_col-features_" followed by a, b or c, in the form the
        // offline jobs use.
        val tags = listOf("a", "b", "c").map { "offline_col-features_$it" }
        // i % items.size wraps around when the collection has fewer than three items; with two
        // items, tag c gets items[0].
        tags.forEachIndexed { i, tag -> jobs.downloadArticle(tag, project, collection, items[i % items.size], true) }
        assertTrue(tags.all { jobs.isDownloadingArticle(it) })
        // A stop while jobs are registered removes all of them, and the filter keeps any tag still
        // downloading, so an empty list means none is.
        jobs.stopDownloadingCollections(project, collection)
        assertEquals(emptyList<String>(), tags.filter { jobs.isDownloadingArticle(it) })

        // The latch counts down only for the collection's own id, so completion events for other
        // downloads cannot release it.
        val done = CountDownLatch(1)
        val listener = object : TWXDownloadSubscribe.TWXDownloaderSubscriber {
            override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {}
            override fun onDownloadFailed(update: TWXArticleUpdate) {}
            override fun onDownloadOfflineComplete(downloadId: String) {
                if (downloadId == "col-features") done.countDown()
            }
        }
        // The listener is subscribed before the start so the event cannot fire unseen, and it is
        // removed in finally so a failed assertion does not leave it registered for later tests.
        TWXDownloadSubscribe.subscribe(listener)
        try {
            // The start returns the collection's id, which is the same id the completion event
            // carries.
            assertEquals("col-features", jobs.startDownloadingCollections(project, collection))
            // await gives false if the event has not come within 20 seconds, and the assertion
            // then fails instead of hanging.
            assertTrue(done.await(20, TimeUnit.SECONDS))
            assertTrue(items.all { it.isDownloaded(app) })
        } finally {
            TWXDownloadSubscribe.remove(listener)
        }
    }

    @Test
    fun theCleanupPassKeepsAJobPausedJustNow() {
        val (project, collection, items) = loadFeatures()
        val jobs = TWXDownloadManager.getJobManager(app)!!
        // Reads a private field of the manager by name, so this test depends on the field names
        // handlerThread and articleJobs.
        fun field(name: String) = jobs.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(jobs)
        jobs.stopDownloadingCollections(project, collection)
        jobs.downloadArticle("offline_col-features_a", project, collection, items[0], true)
        jobs.pauseArticle("offline_col-features_a")
        // Advancing the handler thread's looper by five minutes runs whatever it has scheduled in
        // that span, and the job paused just before must survive it.
        shadowOf((field("handlerThread") as HandlerThread).looper).idleFor(Duration.ofMinutes(5))
        assertTrue((field("articleJobs") as Map<*, *>).containsKey("offline_col-features_a"))
    }
}
