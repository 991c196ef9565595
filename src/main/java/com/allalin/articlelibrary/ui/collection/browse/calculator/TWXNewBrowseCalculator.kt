package com.allalin.articlelibrary.ui.collection.browse.calculator

import android.content.Context
import android.graphics.Rect
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager

/**
 * Lays the items of a collection out in [numberOfColumns] columns (rows when the manager scrolls
 * horizontally) with [spacing] pixels between and around them. Each item takes the next free slot
 * of the shortest column; its other side follows the aspect ratio of its item style.
 */
class TWXNewBrowseCalculator(private val context: Context) : TWXFreeFlowLayoutManager.FrameSource {
    var numberOfColumns: Int = 1
    var spacing: Float = 0f
    var manager: TWXFreeFlowLayoutManager? = null
    private var ratios: List<Double> = emptyList()

    fun setItems(items: List<TWXContentItemWithRelation>) {
        ratios = items.map { relation ->
            val style = relation.itemStyle?.firstOrNull()
            val w = style?.width ?: 0.0
            val h = style?.height ?: 0.0
            if (w > 0 && h > 0) h / w else 1.0
        }
    }

    /** Hands the frames of [count] items to the manager; false when there is no manager or the items do not match. */
    fun start(count: Int): Boolean {
        val manager = manager ?: return false
        if (count != ratios.size) return false
        manager.frameSource = this
        return true
    }

    override fun frames(width: Int, height: Int): List<Rect> {
        val horizontal = manager?.horizontal == true
        val columns = maxOf(1, numberOfColumns)
        val across = if (horizontal) height else width
        if (across <= 0) return emptyList()
        val gap = spacing.toInt()
        val columnSize = maxOf(1, (across - gap * (columns + 1)) / columns)
        val ends = IntArray(columns) { gap }
        return ratios.map { ratio ->
            val column = ends.indices.minByOrNull { ends[it] } ?: 0
            val cross = gap + column * (columnSize + gap)
            val along = if (horizontal) (columnSize / ratio).toInt() else (columnSize * ratio).toInt()
            val start = ends[column]
            ends[column] = start + along + gap
            if (horizontal) Rect(start, cross, start + along, cross + columnSize)
            else Rect(cross, start, cross + columnSize, start + along)
        }
    }
}
