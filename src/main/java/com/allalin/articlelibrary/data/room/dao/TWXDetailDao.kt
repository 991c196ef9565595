package com.allalin.articlelibrary.data.room.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Query

/** The pages of a detail collection, in display order. */
@Dao
interface TWXDetailDao {
    @Query("SELECT id, content_type FROM content_items WHERE collection_id = :collectionId ORDER BY order_position")
    fun getIdAndContentType(collectionId: String?): Cursor?
}
