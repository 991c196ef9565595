/*
 * Base of the holders that each show one page element: onBind stores the element and its adapter
 * for subclasses, and the abstract hooks carry the page's life (pause, resume, reset, rescale,
 * background loaded, unbind, destroy) down to each holder.
 */
package com.allalin.pageslibrary.viewholders.base

import android.content.Context
import android.view.View
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter

/** A holder of one page element [E] shown in a view [V]; it follows the page's life. */
abstract class TWXBaseArticleViewHolder<V : View?, E>(protected val context: Context, view: V) :
    TWXBaseViewHolder<V>(view) {
    protected var element: E? = null
    protected var adapter: TWXArticleRecyclerPageAdapter? = null

    /**
     * Overrides should call this first, so element and adapter are set before the subclass reads
     * them.
     */
    open fun onBind(element: E, adapter: TWXArticleRecyclerPageAdapter?, showDebugInfo: Boolean) {
        this.element = element
        this.adapter = adapter
    }

    abstract fun onUnBind()
    abstract fun onDestroy()
    abstract fun onReset(animated: Boolean, sender: Any?)
    abstract fun onPause()
    abstract fun onResume()
    abstract fun getId(): String?
    abstract fun onStartRescale()
    abstract fun onEndRescale()
    abstract fun onBackgroundIsLoaded()
}
