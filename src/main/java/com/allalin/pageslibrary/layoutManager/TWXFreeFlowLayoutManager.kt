/*
 * Places RecyclerView children at absolute frames that a FrameSource computes from the inner size,
 * scrolling along one axis. onLayoutChildren refreshes the cached frames through updateFrames.
 * fill then attaches only items whose frame overlaps the visible window from offset to offset +
 * viewSize(), shifted by padding and offset. scrollBy clamps the offset and refills. The compute
 * methods report offset, contentSize and viewSize on the scrolling axis and 0 on the other, for
 * scroll bars.
 */
package com.allalin.pageslibrary.layoutManager

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Places each child at a frame given by a [FrameSource] for the current size, scrolling vertically
 * (or horizontally) over the union of the frames.
 */
class TWXFreeFlowLayoutManager(var horizontal: Boolean = false) : RecyclerView.LayoutManager() {

    fun interface FrameSource {
        /** Frames of all items for a view of this width and height, in pixels. */
        fun frames(width: Int, height: Int): List<Rect>
    }

    var frameSource: FrameSource? = null
        set(value) {
            field = value
            // Emptying the cache makes the next layout ask the new source, because frames.size
            // then differs from any non-zero item count.
            frames = emptyList()
            requestLayout()
        }
    private var frames: List<Rect> = emptyList()
    private var framesWidth = -1
    private var framesHeight = -1
    private var offset = 0
    private var contentSize = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    /**
     * Off, because the frames depend on the final size, so the manager takes the size RecyclerView
     * is given rather than measuring children for it.
     */
    override fun isAutoMeasureEnabled(): Boolean = false

    override fun canScrollVertically(): Boolean = !horizontal

    override fun canScrollHorizontally(): Boolean = horizontal

    /**
     * Inner length along the scrolling axis; a height of 800 with padding 20 at top and bottom
     * gives 760.
     */
    private fun viewSize(): Int = if (horizontal) width - paddingLeft - paddingRight else height - paddingTop - paddingBottom

    private fun updateFrames(itemCount: Int) {
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        // The source is asked only when the item count or the inner size changes. take drops extra
        // frames; items beyond the returned frames are never laid out.
        if (frames.size != itemCount || w != framesWidth || h != framesHeight) {
            frames = frameSource?.frames(w, h)?.take(itemCount) ?: emptyList()
            framesWidth = w
            framesHeight = h
        }
        // The farthest frame edge, measured from 0 rather than from the first frame; bottoms of
        // 400 and 1200 give 1200.
        contentSize = frames.maxOfOrNull { if (horizontal) it.right else it.bottom } ?: 0
        // Keeps the offset valid after a resize; with contentSize 1200 and viewSize 760 it stays
        // within 0..440, and content shorter than the view gives 0.
        offset = offset.coerceIn(0, maxOf(0, contentSize - viewSize()))
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            offset = 0
            return
        }
        updateFrames(state.itemCount)
        fill(recycler)
    }

    private fun fill(recycler: RecyclerView.Recycler) {
        // Detaching everything first lets visible items be reattached from scrap, while those that
        // scrolled out stay in scrap for recycling below.
        detachAndScrapAttachedViews(recycler)
        val start = offset
        val end = offset + viewSize()
        for (i in frames.indices) {
            val frame = frames[i]
            val frameStart = if (horizontal) frame.left else frame.top
            val frameEnd = if (horizontal) frame.right else frame.bottom
            // Frames that just touch the window still count; with offset 440 and end 1200, a frame
            // whose top is 1200 is laid out.
            if (frameEnd < start || frameStart > end) continue
            val child = recycler.getViewForPosition(i)
            addView(child)
            // Children get exactly their frame size, whatever their own layout params ask for.
            child.measure(
                View.MeasureSpec.makeMeasureSpec(frame.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(frame.height(), View.MeasureSpec.EXACTLY)
            )
            // Vertical example: with paddingTop 20 and offset 440, a frame with top 500 is placed
            // at 80.
            val dx = paddingLeft - if (horizontal) offset else 0
            val dy = paddingTop - if (horizontal) 0 else offset
            layoutDecorated(child, frame.left + dx, frame.top + dy, frame.right + dx, frame.bottom + dy)
        }
        // Copied because recycling removes holders from the scrap list being iterated; views not
        // reattached go back to the pool.
        val scrap = ArrayList(recycler.scrapList)
        for (holder in scrap) recycler.recycleView(holder.itemView)
    }

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        val max = maxOf(0, contentSize - viewSize())
        val newOffset = (offset + delta).coerceIn(0, max)
        // The amount actually moved is returned, so RecyclerView treats the rest of the delta as
        // unconsumed at either end.
        val moved = newOffset - offset
        if (moved != 0) {
            offset = newOffset
            fill(recycler)
        }
        return moved
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
        if (horizontal) 0 else scrollBy(dy, recycler)

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
        if (horizontal) scrollBy(dx, recycler) else 0

    override fun scrollToPosition(position: Int) {
        // A position without a frame is ignored; an offset past the end is clamped by updateFrames
        // at the next layout.
        frames.getOrNull(position)?.let {
            offset = if (horizontal) it.left else it.top
            requestLayout()
        }
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int = if (horizontal) 0 else offset
    override fun computeVerticalScrollRange(state: RecyclerView.State): Int = if (horizontal) 0 else contentSize
    override fun computeVerticalScrollExtent(state: RecyclerView.State): Int = if (horizontal) 0 else viewSize()
    override fun computeHorizontalScrollOffset(state: RecyclerView.State): Int = if (horizontal) offset else 0
    override fun computeHorizontalScrollRange(state: RecyclerView.State): Int = if (horizontal) contentSize else 0
    override fun computeHorizontalScrollExtent(state: RecyclerView.State): Int = if (horizontal) viewSize() else 0
}
