/*
 * Room entity for a cell style that implements TWXIStyle. Its four layer lists are stored in TEXT
 * columns, so storing them needs Room type converters for the list types.
 */
package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer

/** A cell style: its size and background and the text, image, line and status layers drawn in it. */
@Entity(tableName = "item_styles")
class TWXItemStyle : TWXIStyle {
    @PrimaryKey @JvmField var id: String = ""
    @ColumnInfo(name = "project_id") @JvmField var projectId: String? = null
    @JvmField var width: Double = 0.0
    @JvmField var height: Double = 0.0
    @ColumnInfo(name = "background_color") @JvmField var backgroundColor: String? = null
    /**
     * Null when absent. statusLayers reuses TWXTextLayer, so status texts carry the same frame,
     * font and colour fields as the other texts.
     */
    @ColumnInfo(name = "text_layers") @JvmField var textLayers: List<TWXTextLayer>? = null
    @ColumnInfo(name = "image_layers") @JvmField var imageLayers: List<TWXImageLayer>? = null
    @ColumnInfo(name = "line_layers") @JvmField var lineLayers: List<TWXLineLayer>? = null
    @ColumnInfo(name = "status_layers") @JvmField var statusLayers: List<TWXTextLayer>? = null
}
