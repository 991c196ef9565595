/*
 * Turns off a collection's offline flag and runs the collection runnable in a database
 * transaction. In a second transaction it zeroes the disk usage of the collection's items that may
 * be deleted, clearing their disk cache when a context exists. executeQuery always returns null.
 * onResult then reloads the activity's data and reports false to the optional callback.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXContentItem

class CollectionOfflineDeleteQuery(val confirm: CollectionOfflineConfirm) : RoomCallback<List<TWXContentItem>?> {

    override fun executeQuery(database: TWXDatabase): List<TWXContentItem>? {
        confirm.query.collection.offline = false
        database.runInTransaction(CollectionOfflineRunnable(this, database))
        confirm.query.activity.reloadContentItem(confirm.query.contentItem)
        confirm.query.activity.isDownloadRemoved = true
        val items = database.itemDao()!!.getAllFromCollectionId(
            projectId = confirm.query.project.id,
            id = confirm.query.collection.id
        )
        // Free the disk space of the collection's items that may be deleted
        database.runInTransaction {
            if (items!!.isNotEmpty()) {
                for (item in items) {
                    // Each item is checked against the database. Only deletable items are changed,
                    // and each one is written back with insert so its zero diskUsage is saved.
                    if (item!!.mayBeDeleted(database)) {
                        confirm.query.activity.context?.let { item.clearDiskCache(it) }
                        item.diskUsage = 0
                        database.itemDao()!!.insert(item)
                    }
                }
            }
        }
        return null
    }

    override fun onResult(result: Any?) {
        confirm.query.activity.reloadData()
        confirm.query.callback?.callback(false)
    }
}
