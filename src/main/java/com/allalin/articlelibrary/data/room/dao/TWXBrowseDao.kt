package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation

/** The items of a browse collection with their cell styles and link targets, in display order. */
@Dao
interface TWXBrowseDao {
    @Transaction
    @Query("SELECT * FROM content_items WHERE collection_id = :collectionId ORDER BY order_position")
    fun getItems(collectionId: String?): List<TWXContentItemWithRelation>?

    @Transaction
    @Query("SELECT * FROM content_items WHERE id IN (:ids)")
    fun getItemsByIds(ids: List<String>): List<TWXContentItemWithRelation>?
}
