package com.allalin.articlelibrary.ui.collection.base.viewholders

import android.content.Context
import android.widget.RelativeLayout
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder

/** Empty cell shown for an item that has no usable style. */
class TWXErrorViewHolder(v: RelativeLayout, val context: Context) : TWXBaseViewHolder<RelativeLayout>(v)
