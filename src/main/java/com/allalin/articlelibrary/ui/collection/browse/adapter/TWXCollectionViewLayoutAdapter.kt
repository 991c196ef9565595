/*
 * Feeds a collection's content items into a RecyclerView laid out by a free-flow layout manager,
 * loading the items and their fonts from the Room database through TWXDatabaseHelper tasks. A
 * caller first passes a collection and a style to updateCollectionAndStyle, which schedules this
 * adapter's own execute. The loaded items go to the base class's processContentItems, and the
 * overridden preparingContentItemsAreDone hook sizes them with a browse calculator and reports the
 * count to the listener. updateContentItem later refreshes rows through two separate queries whose
 * results trigger item-change notifications. The collection and style fields are shared by all of
 * these steps.
 */
package com.allalin.articlelibrary.ui.collection.browse.adapter

import android.content.Context

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.RoomExecutor
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.browse.calculator.TWXNewBrowseCalculator
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * [TWXCollectionViewLayoutAdapter] is an adapter for the Content Items of the [TWXCollection] which are displayed in the RecyclerView.
 *
 * @param tag The tag of this adapter, reported to the listener with each new size.
 * @param project the current [TWXProject]
 * @param context: Context
 * @param listener: [TWXBaseCollectionAdapter.CollectionAdapterListener]
 *
 */

class TWXCollectionViewLayoutAdapter(
    tag: String?,
    project: TWXProject?,
    context: Context?,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    twxWebViewListener: TWXWebViewListener,
) : TWXBaseCollectionAdapter(
    tag!!,
    project!!,
    context!!,
    listener!!,
    twxWebViewListener
),
    RoomExecutor {

    /**
     * Holds the column count and vertical spacing read in preparingContentItemsAreDone. It must be
     * non-null there whenever items exist, otherwise the style!! access throws.
     */
    private var style: TWXCollectionStyle? = null
    /**
     * Created lazily on the first prepared batch and reused afterwards, so its settings are
     * overwritten on each non-empty batch.
     */
    private var calculator: TWXNewBrowseCalculator? = null

    override fun allowWebContent(): Boolean = true

    /**
     * Uses only the first attached style. A null or empty style list yields null.
     */
    override fun getStyle(relation: TWXContentItemWithRelation): TWXIStyle? {
        val styles = relation.itemStyle
        if (styles != null && !styles.isEmpty()) {
            return styles[0]
        }
        return null
    }

    fun updateCollectionAndStyle(
        collection: TWXCollection?,
        style: TWXCollectionStyle?,
        entitlementToken: String?,
    ) {
        this.collection = collection
        this.style = style
        // The entitlement token is stored on the project even when the load below is skipped.
        project.entitlementToken = entitlementToken
        // Both values are required because execute reads collection and
        // preparingContentItemsAreDone reads style.
        if (collection != null && style != null) {
            TWXDatabaseHelper.executeTask(context, this)
        }
    }

    fun updateContentItem(item: TWXContentItem) {
        // Without a collection neither query can look up the browse items, so nothing is
        // refreshed.
        if (collection == null) return

        updateCurrentItem(item)
        updateItemsWithSameTargetCollectionId(item)
    }

    private fun updateCurrentItem(item: TWXContentItem) {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItemWithRelation?> {
            // Written by executeQuery and read by onResult, so the notified row is the index of
            // the match found by the query.
            private var position = 0

            override fun executeQuery(database: TWXDatabase): TWXContentItemWithRelation? {
                val items = database.browseDao()!!.getItems(collection!!.id)!!
                for (index in items.indices) {
                    val contentItem = items[index]!!.item!!
                    // Ids match case-insensitively and the first match wins. With no match the
                    // result is null and no row is notified.
                    if (contentItem.id.equals(item.id, ignoreCase = true)) {
                        position = index
                        return items[index]!!
                    }
                }
                return null
            }

            override fun onResult(result: Any?) {
                if (result != null) {
                    notifyItemChanged(position)
                }
            }
        })
    }

    private fun updateItemsWithSameTargetCollectionId(item: TWXContentItem) {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<List<TWXContentItem>> {
            private var contentItemsWithRelation: List<TWXContentItemWithRelation>? = null

            override fun executeQuery(database: TWXDatabase): List<TWXContentItem> {
                val items = database.itemDao()!!.getByTargetCollectionId(project.id, item.targetCollectionId)!!

                // The updated item itself is refreshed separately
                for (index in items.indices) {
                    val itemToDelete = items[index]!!

                    // Only the first entry with the updated item's id is removed. The loop breaks
                    // right away because its index range was fixed before the removal and would
                    // otherwise run past the shortened list.
                    if (itemToDelete.id.equals(item.id, true)) {
                        (items as ArrayList<TWXContentItem>).removeAt(index)
                        break
                    }
                }

                contentItemsWithRelation = database.browseDao()!!.getItems(collection!!.id)

                return items
            }

            override fun onResult(result: Any?) {
                val contentItems = result as List<TWXContentItem>?

                if (contentItemsWithRelation == null || contentItems.isNullOrEmpty()) return

                // Refresh every position on the main thread for each item sharing the target collection
                for (index in contentItemsWithRelation!!.indices) {
                    // Every row index is notified once per remaining item, each time on its own
                    // main-thread coroutine. For example, 3 items sharing the target and 10 rows
                    // give 30 notifyItemChanged calls, 3 per row.
                    contentItems.stream().parallel().forEach {
                        CoroutineScope(Dispatchers.Main).launch {
                            notifyItemChanged(index)
                        }
                    }
                }
            }
        })
    }

    override fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>) {
        if (calculator == null) {
            calculator = TWXNewBrowseCalculator(context)
        }

        if (contentItems.isNotEmpty()) {
            // Columns, scaled vertical spacing and the layout manager are set before the
            // calculator receives the items and starts.
            calculator!!.numberOfColumns = style!!.numberOfColumns
            calculator!!.spacing = TWXPixelKit.scaledPixel(style!!.spacingVertical.toFloat(), context)
            calculator!!.manager =  (recyclerView!!.layoutManager as TWXFreeFlowLayoutManager?)
            setItems(contentItems)

            calculator!!.setItems(contentItems)

            // When start returns false, the listener reloads the whole RecyclerView instead of
            // being told the new size.
            if (!calculator!!.start(contentItems.size)) {
                listener.reloadRecyclerView()
            } else {
                listener.onNewSize(contentItems.size, true, tag)
            }
        } else {
            // An empty batch still reports size 0 to the listener without touching the calculator.
            listener.onNewSize(0, true, tag)
        }
    }

    override fun execute(database: TWXDatabase?) {
        // Fonts are assigned before the collection's items are processed. The collection must be
        // set here, which updateCollectionAndStyle checks before scheduling this task.
        this.fonts = database!!.fontsDao()!!.getAll()
        processContentItems(database.browseDao()!!.getItems(collection!!.id))
    }
}
