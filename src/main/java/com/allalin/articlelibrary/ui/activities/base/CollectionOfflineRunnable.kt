package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.TWXDatabase

/**
 * Stores the collection as not offline; run inside a transaction.
 */
class CollectionOfflineRunnable(val deleteQuery: CollectionOfflineDeleteQuery, val database: TWXDatabase) : Runnable {

    override fun run() {
        val query = deleteQuery.confirm.query
        database.collectionsDao().updateIsOffline(query.collection.id, query.project.id, false)
    }
}
