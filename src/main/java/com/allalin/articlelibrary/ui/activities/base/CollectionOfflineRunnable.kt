package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.TWXDatabase

/**
 * Stores the collection as not offline; run inside a transaction.
 */
class CollectionOfflineRunnable(val outer: CollectionOfflineDeleteQuery, val database: TWXDatabase) : Runnable {

    override fun run() {
        val query = outer.outer.outer
        database.collectionsDao().updateIsOffline(query.collection.id, query.project.id, false)
    }
}
