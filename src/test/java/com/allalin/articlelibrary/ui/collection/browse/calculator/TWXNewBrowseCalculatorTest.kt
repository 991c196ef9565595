/*
 * Checks the frames TWXNewBrowseCalculator gives a TWXFreeFlowLayoutManager. start refuses to run
 * without a manager or with a count other than the number of items set. Once started, each cell
 * goes into the shortest column at its style's aspect ratio.
 */
package com.allalin.articlelibrary.ui.collection.browse.calculator

import android.graphics.Rect
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TWXNewBrowseCalculatorTest : TWXTestState() {
    private fun cell(w: Double, h: Double) = TWXContentItemWithRelation().apply {
        itemStyle = listOf(TWXItemStyle().apply { width = w; height = h })
    }

    @Test
    fun cellsFillTheShortestColumnAtTheirStyleAspectRatio() {
        val manager = TWXFreeFlowLayoutManager()
        val calculator = TWXNewBrowseCalculator(app)
        calculator.numberOfColumns = 2
        calculator.spacing = 10f
        // The third item has no style and the fourth a zero width; both come out square in the
        // frames below.
        calculator.setItems(listOf(cell(200.0, 100.0), cell(100.0, 100.0), TWXContentItemWithRelation(), cell(0.0, 50.0)))
        assertFalse(calculator.start(4))
        calculator.manager = manager
        // A manager is set now, but 3 does not match the four items set, so start still fails.
        assertFalse(calculator.start(3))
        assertTrue(calculator.start(4))
        // 410 px wide: two columns of (410 - 3 * 10) / 2 = 190 px; a style without a size is square.
        assertEquals(
            listOf(Rect(10, 10, 200, 105), Rect(210, 10, 400, 200), Rect(10, 115, 200, 305), Rect(210, 210, 400, 400)),
            manager.frameSource!!.frames(410, 800)
        )
        // With one row, a 200 px high view leaves 180 px after the spacing above and below; the
        // first cell's 2:1 style then gives it 360 px of width.
        manager.horizontal = true
        calculator.numberOfColumns = 1
        // Horizontal: one row as high as the view less the spacing; the width follows the ratio.
        assertEquals(Rect(10, 10, 370, 190), manager.frameSource!!.frames(1000, 200)[0])
        // A zero-size view yields no frames at all.
        assertEquals(emptyList<Rect>(), manager.frameSource!!.frames(0, 0))
    }
}
