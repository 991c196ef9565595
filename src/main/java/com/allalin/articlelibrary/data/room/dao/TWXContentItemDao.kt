/*
 * Reads and writes content_items: lookups by id, a collection's items in order_position order, the
 * items that link to a target collection, and a cursor of per-item columns. Insert replaces a
 * conflicting row.
 */
package com.allalin.articlelibrary.data.room.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXContentItem

/** Content items of the projects, in display order. */
@Dao
interface TWXContentItemDao {
    /**
     * Matches in any project, comparing ids exactly.
     */
    @Query("SELECT * FROM content_items WHERE id = :id")
    fun getById(id: String?): TWXContentItem?

    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND collection_id = :id ORDER BY order_position")
    fun getAllFromCollectionId(projectId: String?, id: String?): List<TWXContentItem>?

    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND collection_id = :collectionId ORDER BY order_position")
    fun getAll(projectId: String?, collectionId: String?): List<TWXContentItem>?

    @Query("SELECT COUNT(*) FROM content_items WHERE project_id = :projectId AND collection_id = :collectionId")
    fun getCount(projectId: String?, collectionId: String?): Int

    /**
     * Selects the items whose target_collection_id is the given one, in order_position order.
     */
    @Query("SELECT * FROM content_items WHERE project_id = :projectId AND target_collection_id = :targetCollectionId ORDER BY order_position")
    fun getByTargetCollectionId(projectId: String?, targetCollectionId: String?): List<TWXContentItem>?

    @Query("SELECT IFNULL(MAX(content_size), 0) FROM content_items WHERE id = :targetId")
    fun getContentSize(targetId: String?): Long

    /**
     * SQLite REPLACE deletes the old row and inserts the new one, so every column takes the value
     * on item, not the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: TWXContentItem?)

    @Query("DELETE FROM content_items WHERE id = :id")
    fun delete(id: String?)

    /**
     * Four columns only, for one project; the caller must close the Cursor.
     */
    @Query("SELECT id, last_visit, content_url_string, is_free FROM content_items WHERE project_id = :projectId")
    fun getCursorAllByProjectId(projectId: String?): Cursor?
}
