/*
 * Reads a stored project by id and writes one, replacing a row whose key conflicts.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXProject

/** The stored projects. */
@Dao
interface TWXProjectDao {
    /**
     * Null when no project with this id is stored.
     */
    @Query("SELECT * FROM projects WHERE id = :id")
    fun getProjectById(id: String?): TWXProject?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(project: TWXProject?)
}
