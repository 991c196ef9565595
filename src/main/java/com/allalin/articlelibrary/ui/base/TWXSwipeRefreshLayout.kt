package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Pull-to-refresh container: a downward drag while its content is scrolled to the top asks for a refresh. */
class TWXSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun interface OnRefreshListener {
        fun onRefresh()
    }

    private var listener: OnRefreshListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val trigger = 80 * resources.displayMetrics.density
    private var startY = 0f
    private var dragging = false
    private val spinner = ProgressBar(context).apply { visibility = View.GONE }

    var isRefreshing: Boolean = false
        set(value) {
            field = value
            spinner.visibility = if (value) View.VISIBLE else View.GONE
            spinner.bringToFront()
        }

    init {
        val size = (40 * resources.displayMetrics.density).toInt()
        addView(spinner, LayoutParams(size, size, android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.TOP))
    }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        this.listener = listener
    }

    private fun contentAtTop(): Boolean {
        fun atTop(v: View): Boolean {
            if (v.canScrollVertically(-1)) return false
            if (v is ViewGroup) for (i in 0 until v.childCount) if (!atTop(v.getChildAt(i))) return false
            return true
        }
        return atTop(this)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || isRefreshing) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && ev.y - startY > touchSlop && contentAtTop()) dragging = true
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || !dragging) return super.onTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            dragging = false
            if (ev.y - startY > trigger) {
                isRefreshing = true
                listener?.onRefresh()
            }
        } else if (ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            dragging = false
        }
        return true
    }
}
