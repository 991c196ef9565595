package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One stored analytics event of the new platform provider; the id keeps the order of logging. */
@Entity(tableName = "analytics")
class TWXAnalytics {
    @PrimaryKey(autoGenerate = true) @JvmField var id: Long = 0
    @JvmField var json: String? = null
    @JvmField var event: String? = null
    @ColumnInfo(name = "session_id") @JvmField var sessionId: String? = null
}
