/*
 * Sets up process-wide reader state: user settings and the Picasso singleton at creation, and the
 * image handler, database and shutdown tasks at termination. It also tracks a background flag with
 * a 2-second timer: if stopActivityTransitionTimer is not called before the timer fires,
 * wasInBackground becomes true. Lifecycle callbacks from Google measurement classes are dropped
 * before registration.
 */
package com.allalin.articlelibrary.ui

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.pdflibrary.handler.TWXPicassoHandler
import com.squareup.picasso.Picasso
import java.util.Timer
import java.util.TimerTask

class TWXReaderApplication : MultiDexApplication() {

    /**
     * Marked volatile because the TimerTask writes it on the Timer's own thread; it starts true,
     * before any timer has run.
     */
    @Volatile
    var wasInBackground = true
        private set
    private var mActivityTransitionTimer: Timer? = null
    private var mActivityTransitionTimerTask: TimerTask? = null

    fun startActivityTransitionTimer(callback: TWXCallback?) {
        this.mActivityTransitionTimer = Timer()
        // The task runs on the Timer's thread, so the callback does not run on the main thread.
        this.mActivityTransitionTimerTask = object : TimerTask() {
            override fun run() {
                wasInBackground = true
                callback?.callback()
            }
        }

        this.mActivityTransitionTimer!!.schedule(mActivityTransitionTimerTask, 2000)
    }

    /**
     * Stopping within 2000 ms keeps the task from firing; in either case the flag ends up false.
     */
    fun stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask?.cancel()
        }

        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer?.cancel()
        }

        wasInBackground = false
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        TWXReaderSettings.init(this)
        // Nothing else sets Picasso up (no provider entry); a process keeps the first instance.
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (e: IllegalStateException) {
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // Releases the image handler, then the database, then runs the shutdown tasks; the !!
        // throws if getInstance returns null.
        TWXPicassoHandler.getInstance(this)!!.destroyLast()
        TWXDatabaseHelper.closeDatabase();
        TWXTasks.performShutdownTasks(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    override fun registerActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        val classToCheck = callback.javaClass.name
        val googlePrefix = "com.google.android.gms.measurement."
        // Callbacks whose class name starts with this prefix are silently skipped, so they never
        // receive lifecycle events.
        if (!classToCheck.startsWith(googlePrefix)) {
            super.registerActivityLifecycleCallbacks(callback)
        }
    }
}
