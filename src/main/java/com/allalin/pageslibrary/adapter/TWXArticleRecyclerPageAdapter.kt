package com.allalin.pageslibrary.adapter

import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.viewholders.background.TWXTumbnailHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder

/** Base adapter of a page's element holders, drawn at [getScale]; holders report to [listener]. */
abstract class TWXArticleRecyclerPageAdapter(val listener: Listener, private val scale: Double) :
    RecyclerView.Adapter<TWXBaseArticleViewHolder<*, *>>() {

    interface Listener : TWXTumbnailHolder.Listener {
        fun onArticlePageException(exception: Exception)
    }

    fun getScale(): Double = scale
}
