package com.allalin.articlelibrary.data.room.models.style

/** A line (or filled box) of a cell: its frame (points), colour and thickness. */
data class TWXLineLayer(
    var x: Double = 0.0,
    var y: Double = 0.0,
    var width: Double = 0.0,
    var height: Double = 0.0,
    var color: String? = null,
    var thickness: Double = 1.0
)
