package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One stored analytics event of the platform provider, waiting to be sent. */
@Entity(tableName = "analytics_data")
class TWXAnalyticsData {
    @PrimaryKey(autoGenerate = true) @JvmField var id: Long = 0
    @JvmField var json: String? = null
    @JvmField var event: String? = null
    @JvmField var provider: String? = null
    @ColumnInfo(name = "session_id") @JvmField var sessionId: String? = null
}
