/*
 * Room entity for a row of the durations table, linked to its project through project_id.
 */
package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A subscription duration the project sells (a store product). */
@Entity(tableName = "durations")
class TWXDuration {
    /**
     * With autoGenerate, an id left at 0 is assigned by SQLite on insert.
     */
    @PrimaryKey(autoGenerate = true) @JvmField var id: Long = 0
    @ColumnInfo(name = "project_id") @JvmField var projectId: String? = null
    @JvmField var title: String? = null
    @ColumnInfo(name = "product_identifier") @JvmField var productIdentifier: String? = null
    @JvmField var summary: String? = null
}
