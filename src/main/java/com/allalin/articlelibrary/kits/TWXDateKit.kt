package com.allalin.articlelibrary.kits

import java.util.Date

/** Dates and times. */
object TWXDateKit {
    /** The current time in milliseconds since 1970. */
    @JvmStatic
    fun getUnixTimestamp(): Long = System.currentTimeMillis()

    @JvmStatic
    fun isDatetimeGreaterThanCurrentDatetime(date: Date): Boolean = date.after(Date())
}
