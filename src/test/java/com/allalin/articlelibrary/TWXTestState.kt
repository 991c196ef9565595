package com.allalin.articlelibrary

import android.app.Activity
import android.content.Intent
import android.os.HandlerThread
import android.os.Looper
import android.os.Parcel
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
import com.android.billingclient.api.Purchase
import org.json.JSONObject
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
 * Base of the Robolectric tests. Tests may share one JVM, and the app keeps process-wide state (the Room database, the
 * job manager, the launcher's project, the analytics services and their timers, the stand-in server...): a test ends
 * once the background work it started has stopped, and each test begins and ends with that state put back.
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
        repeat(3000) { if (!busy()) return reset(); Thread.sleep(20) }
        System.err.println("TWXTestState: the app's background work still runs after a minute")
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

        /** Puts back the app's static state as a new process has it (a server the test made before is left running). */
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
            synchronized(BillingClient.ownedPurchases) { BillingClient.ownedPurchases.clear() }
        }

        /** Records in the stand-in store that the user owns [sku], bought now (the app never records one). */
        fun recordPurchase(sku: String) = synchronized(BillingClient.ownedPurchases) {
            BillingClient.ownedPurchases.add(Purchase(JSONObject().put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", "test-$sku").put("acknowledged", false).toString(), ""))
        }

        /** Whether a thread other than this one runs the app's code. */
        private fun busy() = Thread.getAllStackTraces().any { (t, stack) -> t !== Thread.currentThread() && stack.any { it.className.startsWith("com.allalin.") } }

        /** Runs the main looper until neither it nor a background thread has any of the app's work left. */
        fun quiet() = waitFor("the app's background work") { !busy() && shadowOf(Looper.getMainLooper()).isIdle }

        /** Runs the main looper (and its delayed posts) for up to a minute until [get] gives a value. */
        fun <T : Any> await(what: String, get: () -> T?): T {
            repeat(3000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                get()?.let { return it }
                Thread.sleep(20)
            }
            throw AssertionError("timed out waiting for $what")
        }

        fun waitFor(what: String, done: () -> Boolean) = await(what) { done().takeIf { it } }

        /** Runs [q] on the database off the main thread, as Room asks; what it throws is thrown here. */
        fun <T> query(q: (TWXDatabase) -> T): T {
            var result: Result<T>? = null
            thread { result = runCatching { q(TWXDatabaseHelper.getDatabase(app)!!) } }.join()
            return result!!.getOrThrow()
        }

        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

        inline fun <reified T : View> View.all(): List<T> = views(this).filterIsInstance<T>()

        /** Waits for the next screen that [from] (or any screen) starts and checks its class. */
        fun next(from: Activity? = null, cls: Class<*>? = null): Intent {
            val started = await("a start of ${cls?.simpleName ?: "a screen"}") { shadowOf(from ?: app).nextStartedActivity }
            if (cls != null) assertEquals(cls.name, started.component?.className ?: started.action)
            return started
        }

        /** [intent] as a device hands it to the screen it starts: through a Parcel, so the screen has its own copy of the extras. */
        fun parcelled(intent: Intent): Intent {
            val parcel = Parcel.obtain().apply { intent.writeToParcel(this, 0); setDataPosition(0) }
            return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(app.classLoader); parcel.recycle() }
        }

        /** Builds and starts the screen of class [A] that [from] (or any screen) starts next, its intent parcelled as on a device. */
        inline fun <reified A : Activity> open(from: Activity? = null): A =
            Robolectric.buildActivity(A::class.java, parcelled(next(from, A::class.java))).setup().get()
    }
}
