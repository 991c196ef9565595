package com.allalin.pageslibrary.viewholders.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView holder that keeps its root view typed. */
abstract class TWXBaseViewHolder<V : View?>(val baseView: V) : RecyclerView.ViewHolder(baseView!!)
