/*
 * Stores the cell styles per project: looked up by project and id together, cleared per project,
 * and replaced on insert when the key conflicts.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXItemStyle

/** Cell styles of the projects. */
@Dao
interface TWXItemStyleDao {
    /**
     * Null when that project has no style with this id.
     */
    @Query("SELECT * FROM item_styles WHERE project_id = :projectId AND id = :id")
    fun getById(projectId: String?, id: String?): TWXItemStyle?

    @Query("DELETE FROM item_styles WHERE project_id = :projectId")
    fun deleteAllByProjectId(projectId: String?)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(style: TWXItemStyle?)
}
