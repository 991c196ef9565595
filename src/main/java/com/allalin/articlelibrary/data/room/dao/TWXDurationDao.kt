/*
 * Stores the subscription durations of each project, read in id order or found by store product
 * identifier. Insert replaces a conflicting row, and deleteAllByProjectId clears one project's
 * set.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXDuration

/** Subscription durations of the projects. */
@Dao
interface TWXDurationDao {
    /**
     * An empty list when the project has no durations.
     */
    @Query("SELECT * FROM durations WHERE project_id = :projectId ORDER BY id")
    fun getByProjectId(projectId: String?): List<TWXDuration>?

    @Query("SELECT * FROM durations WHERE product_identifier = :productIdentifier LIMIT 1")
    fun getByProductIdentifier(productIdentifier: String?): TWXDuration?

    @Query("DELETE FROM durations WHERE project_id = :projectId")
    fun deleteAllByProjectId(projectId: String?)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(duration: TWXDuration?)
}
