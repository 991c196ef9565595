/*
 * Reads and writes the collections table, grouped by project_id. It also sums the content sizes of
 * a collection's items from content_items. Insert replaces a row whose key conflicts, so a fresh
 * copy overwrites the stored one.
 */
package com.allalin.articlelibrary.data.room.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXCollection

/** Collections of the projects. */
@Dao
interface TWXCollectionDao {
    /**
     * Exact-case match; find matches ignoring case.
     */
    @Query("SELECT * FROM collections WHERE id = :id")
    fun getById(id: String?): TWXCollection?

    /** Looks the id up ignoring case (ids in links may differ in case). */
    @Query("SELECT * FROM collections WHERE id = :id COLLATE NOCASE LIMIT 1")
    fun find(id: String?): TWXCollection?

    @Query("SELECT * FROM collections WHERE project_id = :projectId AND is_root = 1 LIMIT 1")
    fun getRoot(projectId: String?): TWXCollection?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(collection: TWXCollection?)

    @Query("DELETE FROM collections WHERE id = :id")
    fun delete(id: String?)

    /**
     * Returns only the id and is_offline columns; the caller reads them from the Cursor and must
     * close it.
     */
    @Query("SELECT id, is_offline FROM collections WHERE project_id = :projectId")
    fun getCursorAllByProjectId(projectId: String?): Cursor?

    /** Bytes of content of the collection's items (0: nothing to download). */
    @Query("SELECT IFNULL(SUM(content_size), 0) FROM content_items WHERE project_id = :projectId AND collection_id = :id AND has_content = 1")
    fun getCollectionSize(projectId: String?, id: String?): Long

    /**
     * Matches both id and project, so a row with the same id under another project is left
     * unchanged.
     */
    @Query("UPDATE collections SET is_offline = :isOffline WHERE id = :id AND project_id = :projectId")
    fun updateIsOffline(id: String?, projectId: String?, isOffline: Boolean)
}
