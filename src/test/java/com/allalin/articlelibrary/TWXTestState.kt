package com.allalin.articlelibrary

import android.app.Activity
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer
import com.allalin.articlelibrary.ui.detail.tasks.TWXDownloadPdfTask
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pdflibrary.handler.TWXPicassoHandler
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Timer
import java.util.concurrent.ExecutorService
import kotlin.concurrent.thread

/**
 * Base of the Robolectric tests. All tests share one JVM, and the app keeps process-wide state (the Room database,
 * the job manager, the launcher's project, the analytics services and their timers, the stand-in server...):
 * each test ends once the background work it started has stopped, and begins and ends with that state put back.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TWXTestState {
    @Before
    fun resetAppState() = reset()

    @After
    fun settleAppState() {
        TWXStandInServer.stopRunning()
        app.stopActivityTransitionTimer()
        stopTimersAndJobs()
        settle()
        reset()
    }

    companion object {
        val app get() = RuntimeEnvironment.getApplication() as TWXReaderApplication

        private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        private fun set(owner: Class<*>, name: String, value: Any?) = field(owner, name).set(null, value)
        private fun clear(owner: Class<*>, vararg names: String) = names.forEach { (field(owner, it).get(null) as MutableCollection<*>).clear() }

        /** Cancels the analytics services' upload timers and stops the job manager's threads. */
        private fun stopTimersAndJobs() {
            for (cls in listOf(TWXAnalyticsService::class.java, TWXNewAnalyticsService::class.java)) {
                field(cls, "instance").get(null)?.let { (field(cls, "mAnalyticsTimer").get(it) as Timer?)?.cancel() }
            }
            val jobs = field(TWXDownloadManager::class.java, "jobManager").get(null) ?: return
            (field(jobs.javaClass, "threadPoolExecutor").get(jobs) as ExecutorService).shutdownNow()
            (field(jobs.javaClass, "handlerThread").get(jobs) as HandlerThread).quit()
        }

        /** Puts back the app's static state, as a new process would have it (a server the test made is left running). */
        private fun reset() {
            stopTimersAndJobs()
            TWXDatabaseHelper.closeDatabase()
            set(TWXDownloadManager::class.java, "jobManager", null)
            set(TWXAnalyticsService::class.java, "instance", null)
            set(TWXNewAnalyticsService::class.java, "instance", null)
            set(TWXTasks::class.java, "started", false)
            set(TWXTasks::class.java, "sessionStarted", false)
            set(TWXReaderSettings::class.java, "countryCode", null)
            set(TWXBaseCollectionActivity::class.java, "isOnDemand", false)
            set(TWXBaseCollectionActivity::class.java, "progressFragmentButton", null)
            set(TWXPicassoHandler::class.java, "last", null)
            clear(TWXDownloadSubscribe::class.java, "subscribers", "unfinishedSubscribers")
            clear(TWXUrlNavigator::class.java, "history")
            clear(TWXDownloadPdfTask::class.java, "running")
            TWXProjectActivity.project = null
            TWXProjectActivity.rootCollection = null
            TWXDownloadingActivity.activity = null
            TWXDetailPageWebviewer.currentContentItem = null
            BillingClient.clearTestPurchases()
        }

        /** Whether a thread other than this one runs the app's code. */
        private fun busy() = Thread.getAllStackTraces().any { (t, stack) -> t !== Thread.currentThread() && stack.any { it.className.startsWith("com.allalin.") } }

        /** Waits (up to a minute) until no other thread runs the app's code, so nothing of this test reaches the next. */
        private fun settle() {
            repeat(3000) {
                if (!busy()) return
                if (it % 250 == 249) System.err.println("DIAG still busy")
                Thread.sleep(20)
            }
        }

        /** Runs the main looper until it and the background threads have nothing more of the app's work to do. */
        fun quiet() = waitFor("the app's background work") { !busy() && shadowOf(Looper.getMainLooper()).isIdle }

        /** Runs the main looper (and its delayed posts) until [get] gives a value, while background work goes on. */
        fun <T : Any> await(what: String, seconds: Int = 60, get: () -> T?): T {
            repeat(seconds * 50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                get()?.let { return it }
                Thread.sleep(20)
            }
            System.err.println("DIAG logs: " + org.robolectric.shadows.ShadowLog.getLogs().takeLast(120).joinToString("\n") { it.tag + ": " + it.msg + (it.throwable?.let { t -> " " + t } ?: "") })
            System.err.println("DIAG state: onDemand=" + field(TWXBaseCollectionActivity::class.java, "isOnDemand").get(null) + " subs=" + field(TWXDownloadSubscribe::class.java, "subscribers").get(null) + " unfinished=" + field(TWXDownloadSubscribe::class.java, "unfinishedSubscribers").get(null))
            System.err.println("DIAG timeout $what: " + Thread.getAllStackTraces().filter { (t, st) -> st.any { it.className.startsWith("com.allalin.") } }.map { (t, s) -> t.name + "\n   " + s.take(25).joinToString("\n   ") })
            throw AssertionError("timed out waiting for $what")
        }

        fun waitFor(what: String, seconds: Int = 60, done: () -> Boolean) {
            await(what, seconds) { done().takeIf { it } }
        }

        /** Runs [q] on the database off the main thread, as Room asks; what it throws is thrown here. */
        fun <T> query(q: (TWXDatabase) -> T): T {
            var result: Result<T>? = null
            thread { result = runCatching { q(TWXDatabaseHelper.getDatabase(app)!!) } }.join()
            return result!!.getOrThrow()
        }

        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

        inline fun <reified T : View> View.all(): List<T> = views(this).filterIsInstance<T>()

        /** Waits for the next screen that [from] (or any screen) starts and checks its class. */
        fun next(from: Activity? = null, cls: Class<*>? = null): android.content.Intent {
            val started = await("a start of ${cls?.simpleName ?: "a screen"}") {
                if (from != null) shadowOf(from).nextStartedActivity else shadowOf(app).nextStartedActivity
            }
            if (cls != null) assertEquals(cls.name, started.component?.className ?: started.action)
            return started
        }

        /** Builds and starts the screen of class [A] that [from] (or any screen) starts next. */
        inline fun <reified A : Activity> open(from: Activity? = null): A =
            Robolectric.buildActivity(A::class.java, next(from, A::class.java)).setup().get()
    }
}
