package com.allalin.articlelibrary.data.room.models.style

/** A text of a cell: the text library key it shows, its frame (points) and its font and colours. */
data class TWXTextLayer(
    var key: String? = null,
    var x: Double = 0.0,
    var y: Double = 0.0,
    var width: Double = 0.0,
    var height: Double = 0.0,
    var fontId: String? = null,
    var fontSize: Float = 14f,
    var textColor: String? = null,
    var backgroundColor: String? = null,
    var alignment: String? = null,
    var maxLines: Int = 0
)
