/*
 * Stores the collection styles of each project. A lookup needs both the project and the style id,
 * deleteAllByProjectId clears one project's styles, and insert replaces a conflicting row.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle

/** Collection styles of the projects. */
@Dao
interface TWXCollectionStyleDao {
    /**
     * Null when that project has no style with this id.
     */
    @Query("SELECT * FROM collection_styles WHERE project_id = :projectId AND id = :collectionStyleId")
    fun getFromCollectionStyleId(projectId: String?, collectionStyleId: String?): TWXCollectionStyle?

    @Query("DELETE FROM collection_styles WHERE project_id = :projectId")
    fun deleteAllByProjectId(projectId: String?)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(style: TWXCollectionStyle?)
}
