/*
 * Stacks three children in a FrameLayout: the RecyclerView, the empty view over it, and the top
 * message over both. Visibility is decided in one place, updateVisibility, from count and
 * listLoaded (set through onSizeResize) and from topMessageText. Two adapters can fill the list:
 * configureWithCollection uses a layout adapter, and search uses the private SearchAdapter.
 * Whichever mode is called replaces the other adapter and reuses its own on later calls. A search
 * looks up item ids, loads and orders the items through the database task, lays them out with
 * TWXNewBrowseCalculator, and reports the size to the listener with this view's tag.
 */
package com.allalin.articlelibrary.ui.collection

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomExecutor
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.browse.adapter.TWXCollectionViewLayoutAdapter
import com.allalin.articlelibrary.ui.collection.browse.calculator.TWXNewBrowseCalculator
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/**
 * The cells of a collection (or of search results) in a RecyclerView, with an empty view (title,
 * message, button) and a top message shown while there is nothing to show.
 */
class TWXCollectionView(
    private val tag: String,
    private val activity: Activity,
    emptyTitleRes: Int,
    emptyMsgRes: Int,
    buttonRes: Int,
    onButton: TWXCallback
) : FrameLayout(activity) {

    /**
     * SearchAdapter reads this manager back through recyclerView.layoutManager, and setUpEmptyView
     * sets its direction.
     */
    private val layoutManager = TWXFreeFlowLayoutManager()
    private val recyclerView = RecyclerView(activity)
    private val emptyView = TWXErrorWithButtonView(
        activity, text(emptyTitleRes), text(emptyMsgRes), text(buttonRes), onButton
    )
    private val topMessage = TextView(activity)
    private var topMessageText: String? = null
    private var adapter: TWXBaseCollectionAdapter? = null
    /**
     * With -1 and false the view never counts as empty until onSizeResize reports a loaded list of
     * zero items.
     */
    private var count = -1
    private var listLoaded = false

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Children added later draw on top, so the empty view covers the list and the top message
        // covers both.
        addView(emptyView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val pad = (16 * resources.displayMetrics.density).toInt()
        topMessage.setPadding(pad, pad, pad, pad)
        topMessage.gravity = Gravity.CENTER_HORIZONTAL
        topMessage.textSize = 16f
        addView(topMessage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        // Both overlays stay hidden until updateVisibility decides otherwise.
        emptyView.visibility = View.GONE
        topMessage.visibility = View.GONE
    }

    /**
     * Resource id 0 means no text, which gives an empty string instead of a getString call.
     */
    private fun text(resId: Int): String = if (resId == 0) "" else activity.getString(resId)

    /** Colours of the view and its empty view, and the scroll direction, from the collection style. */
    fun setUpEmptyView(project: TWXProject?, style: TWXCollectionStyle?) {
        // Without a style colour the background is white.
        val back = if (style?.backgroundColor != null) TWXColorKit.parseColor(style.backgroundColor) else Color.WHITE
        setBackgroundColor(back)
        // Picks dark grey text on light backgrounds and white text on dark ones, so the top
        // message stays readable.
        topMessage.setTextColor(if (TWXColorKit.colorIsLight(back)) Color.DKGRAY else Color.WHITE)
        emptyView.configureWithCollection(project, style)
        // A null style or direction compares as false, so the layout scrolls vertically unless
        // "horizontal" is given, in any case.
        layoutManager.horizontal = style?.scrollDirection.equals("horizontal", true)
    }

    /** Texts of the empty view; the top message is cleared. */
    fun configureWithError(titleRes: Int, msgRes: Int, buttonRes: Int) {
        emptyView.setTexts(text(titleRes), text(msgRes), text(buttonRes))
        // Clearing the text also hides the top message in updateVisibility.
        topMessageText = null
        updateVisibility()
    }

    /** Message shown above the empty view while nothing is shown. */
    fun configureWithErrorTopMessage(resId: Int) {
        topMessageText = text(resId)
        updateVisibility()
    }

    /**
     * For example, (0, true) shows the empty view, while (0, false) keeps the list visible while
     * loading.
     */
    fun onSizeResize(count: Int, listLoaded: Boolean) {
        this.count = count
        this.listLoaded = listLoaded
        updateVisibility()
    }

    private fun updateVisibility() {
        val empty = listLoaded && count == 0
        // INVISIBLE hides the list but keeps its place in the layout, which GONE would drop.
        recyclerView.visibility = if (empty) View.INVISIBLE else View.VISIBLE
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        topMessage.text = topMessageText
        // The top message appears only over an empty list and only when it has text.
        topMessage.visibility = if (empty && !topMessageText.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Setting a new adapter on the RecyclerView drops the cells of the previous one.
     */
    private fun <A : TWXBaseCollectionAdapter> attach(adapter: A): A {
        this.adapter = adapter
        recyclerView.adapter = adapter
        return adapter
    }

    /** Shows the items of [collection] in its [style]; sizes are reported to [listener] with this view's tag. */
    fun configureWithCollection(
        project: TWXProject,
        collection: TWXCollection?,
        style: TWXCollectionStyle?,
        listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
        twxWebViewListener: TWXWebViewListener
    ) {
        // Reuses the layout adapter when it is the current one. After a search, or when none
        // exists yet, a new one replaces the current adapter.
        val layoutAdapter = adapter as? TWXCollectionViewLayoutAdapter
            ?: attach(TWXCollectionViewLayoutAdapter(tag, project, activity, listener, twxWebViewListener))
        layoutAdapter.updateCollectionAndStyle(collection, style, project.entitlementToken)
    }

    /** Redraws the cell of [item] and of the items that link to the same collection. */
    fun reloadContentItem(item: TWXContentItem) {
        (adapter as? TWXCollectionViewLayoutAdapter)?.updateContentItem(item)
    }

    /** Redraws all cells (e.g. after the debug info was switched). */
    fun refresh() {
        // Does nothing until one of the two modes has attached an adapter.
        adapter?.refresh()
    }

    /** Runs a full-text search and shows the items found, each in [cellStyle]. */
    fun search(
        activity: Activity,
        style: TWXCollectionStyle?,
        project: TWXProject?,
        cellStyle: TWXIStyle?,
        query: String?,
        listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
        twxWebViewListener: TWXWebViewListener
    ) {
        // Without a project the call returns early, and the previous results stay on screen.
        if (project == null) return
        // Same reuse rule as configureWithCollection: a layout adapter is replaced by a new
        // SearchAdapter.
        val searchAdapter = adapter as? SearchAdapter
            ?: attach(SearchAdapter(tag, project, activity, listener, twxWebViewListener))
        searchAdapter.cellStyle = cellStyle
        searchAdapter.style = style
        // A null query is searched as an empty string.
        searchAdapter.search(query ?: "")
    }

    /** Search results: every item drawn in the search cell style, no web content. */
    private class SearchAdapter(
        tag: String,
        project: TWXProject,
        context: Context,
        listener: CollectionAdapterListener,
        twxWebViewListener: TWXWebViewListener
    ) : TWXBaseCollectionAdapter(tag, project, context, listener, twxWebViewListener), RoomExecutor {
        /**
         * getStyle returns this for every item, whatever the item's own styles are.
         */
        var cellStyle: TWXIStyle? = null
        var style: TWXCollectionStyle? = null
        /**
         * Written by search() and read in execute, so the newest request wins.
         */
        private var query = ""
        private val calculator = TWXNewBrowseCalculator(context)

        override fun getStyle(contentItem: TWXContentItemWithRelation): TWXIStyle? = cellStyle

        override fun allowWebContent(): Boolean = false

        fun search(query: String) {
            this.query = query
            // The query is stored before the task is handed over, so execute reads it when the
            // helper runs this task.
            TWXDatabaseHelper.executeTask(context, this)
        }

        override fun execute(database: TWXDatabase?) {
            // Snapshots the query. If search() runs again while this lookup is in progress, the
            // comparison at the end drops these now-stale results; for example, results for "ab"
            // arriving after "abc" was asked are discarded.
            val asked = query
            val ids = TWXDatabaseHelper.search(context, asked, project)
            // An empty id list skips the database. Otherwise a database is required, and a null
            // list from the query counts as no items.
            val found = if (ids.isEmpty()) emptyList() else database!!.browseDao().getItemsByIds(ids) ?: emptyList()
            // Drops relations without an item and restores the order of the search ids; for
            // example, ids [7, 3] with rows loaded as [3, 7] give [7, 3].
            val items = found.filter { it.item != null }.sortedBy { ids.indexOf(it.item!!.id) }
            fonts = database?.fontsDao()?.getAll()
            // Only the results for the latest query go on to processing.
            if (asked == query) processContentItems(items)
        }

        override fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>) {
            setItems(ArrayList(contentItems))
            // Only a TWXItemStyle can give the calculator a size; any other kind leaves the items
            // without a style, and each then gets ratio 1.0.
            val cellStyle = cellStyle as? com.allalin.articlelibrary.data.room.models.TWXItemStyle
            // Without a collection style there is one column, and the spacing is 0.
            calculator.numberOfColumns = style?.numberOfColumns ?: 1
            calculator.spacing = TWXPixelKit.scaledPixel((style?.spacingVertical ?: 0.0).toFloat(), context)
            // Null when the RecyclerView has no manager, which makes calculator.start fail below.
            calculator.manager = recyclerView?.layoutManager as TWXFreeFlowLayoutManager?
            calculator.setItems(contentItems.map { relation ->
                TWXContentItemWithRelation().apply {
                    item = relation.item
                    // Every copy gets the same one-element style list, so all items share one
                    // aspect ratio. For example, a cell style of 300 × 150 gives ratio 0.5 for
                    // each item.
                    itemStyle = if (cellStyle != null) listOf(cellStyle) else null
                }
            })
            // start gets exactly as many ratios as items, so it fails only without a manager, and
            // then the RecyclerView is reloaded instead. An empty result skips the calculator and
            // reports size 0 as loaded, which shows the empty view.
            if (contentItems.isNotEmpty() && !calculator.start(contentItems.size)) {
                listener.reloadRecyclerView()
            } else {
                listener.onNewSize(contentItems.size, true, tag)
            }
        }
    }
}
