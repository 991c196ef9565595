package com.allalin.articlelibrary.data.room.models.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle

/** A content item with its cell style and, for a collection link, its target collection. */
class TWXContentItemWithRelation {
    @Embedded @JvmField var item: TWXContentItem? = null

    @Relation(parentColumn = "item_style_id", entityColumn = "id")
    @JvmField var itemStyle: List<TWXItemStyle>? = null

    @Relation(parentColumn = "target_collection_id", entityColumn = "id")
    @JvmField var collections: List<TWXCollection> = ArrayList()
}
