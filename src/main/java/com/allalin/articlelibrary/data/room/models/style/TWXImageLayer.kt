package com.allalin.articlelibrary.data.room.models.style

/** An image of a cell: the image library key it shows, its frame (points) and how it is scaled. */
data class TWXImageLayer(
    var key: String? = null,
    var x: Double = 0.0,
    var y: Double = 0.0,
    var width: Double = 0.0,
    var height: Double = 0.0,
    var scaleMode: String? = null,
    var cornerRadius: Double = 0.0
)
