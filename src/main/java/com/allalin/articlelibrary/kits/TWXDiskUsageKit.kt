package com.allalin.articlelibrary.kits

import java.util.Locale

/** Sizes of files for people to read. */
object TWXDiskUsageKit {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    /** A byte count as "512 B", "1.5 MB"...; a negative count as "?". */
    @JvmStatic
    fun readableFileSize(size: Long): String {
        if (size < 0) return "?"
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$size B" else String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
