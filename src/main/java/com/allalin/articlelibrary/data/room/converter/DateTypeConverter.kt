/*
 * Converts between Date and Long epoch milliseconds for Room; null stays null both ways.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import java.util.Date

/** Stores dates as epoch milliseconds. */
object DateTypeConverter {
    @JvmStatic
    @TypeConverter
    fun toDate(value: Long?): Date? = value?.let { Date(it) }

    @JvmStatic
    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time
}
