/*
 * Sends each message to logcat under one tag and also keeps it as a line with a timestamp and a
 * level letter, dropping the oldest lines beyond 500. getLogText joins the kept lines, and all
 * access to them is synchronized on the list.
 */
package com.allalin.articlelibrary.kits.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale

/** App log: writes to logcat and keeps the last lines in memory for problem reports. */
object TWXLogger {
    private const val TAG = "TWXReader"
    private const val MAX_LINES = 500
    private val lines = LinkedList<String>()
    /**
     * SimpleDateFormat is not safe to share between threads, so it is used only inside the
     * synchronized block in keep.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @JvmStatic
    fun debug(message: String?) {
        Log.d(TAG, message ?: "")
        keep("D", message)
    }

    @JvmStatic
    fun info(message: String?) {
        Log.i(TAG, message ?: "")
        keep("I", message)
    }

    @JvmStatic
    fun info(format: String?, vararg args: Any?) {
        // A null format logs an empty message; the arguments are formatted with the US locale.
        info(if (format == null) null else String.format(Locale.US, format, *args))
    }

    @JvmStatic
    fun info(message: String?, t: Throwable?) {
        Log.i(TAG, message ?: "", t)
        // String concatenation keeps a null message as "null" in the kept line.
        keep("I", message + (if (t != null) ": $t" else ""))
    }

    @JvmStatic
    fun error(message: String?) {
        Log.e(TAG, message ?: "")
        keep("E", message)
    }

    @JvmStatic
    fun error(t: Throwable?) {
        Log.e(TAG, t?.message ?: "", t)
        keep("E", t?.toString())
    }

    @JvmStatic
    fun error(message: String?, t: Throwable?) {
        Log.e(TAG, message ?: "", t)
        keep("E", message + (if (t != null) ": $t" else ""))
    }

    @JvmStatic
    fun error(message: String?, detail: String?) {
        // Goes through error(String), so the line is logged and kept once; null parts show as
        // "null".
        error("$message: $detail")
    }

    /** The kept lines, oldest first, one a line. */
    @JvmStatic
    fun getLogText(): String? = synchronized(lines) { lines.joinToString("\n") }

    private fun keep(level: String, message: String?) {
        synchronized(lines) {
            lines.add(format.format(Date()) + " " + level + " " + message)
            // Holds the list at 500 lines by removing the oldest first.
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }
}
