/*
 * Stores the fonts of the projects: read by id or all at once across every project, cleared per
 * project, and replaced on insert when the key conflicts.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXCustomFont

/** Fonts of the projects. */
@Dao
interface TWXCustomFontDao {
    /**
     * Null when no font has this id.
     */
    @Query("SELECT * FROM custom_fonts WHERE id = :id")
    fun getById(id: String?): TWXCustomFont?

    @Query("SELECT * FROM custom_fonts")
    fun getAll(): List<TWXCustomFont>?

    @Query("DELETE FROM custom_fonts WHERE project_id = :projectId")
    fun deleteAllByProjectId(projectId: String?)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(font: TWXCustomFont?)
}
