/*
 * Answers the confirmation prompt about removing a collection's offline copy; any answer other
 * than "OK", including null, does nothing.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper

/**
 * On "OK" removes the collection's offline copy through [CollectionOfflineDeleteQuery].
 */
class CollectionOfflineConfirm(val query: CollectionOfflineSizeQuery) : TWXCallbackCompletion {

    override fun complete(error: String?) {
        if (error == "OK") {
            // The delete query receives this object, and through it reaches the size query's
            // collection and project.
            TWXDatabaseHelper.executeTask(query.activity, CollectionOfflineDeleteQuery(this))
        }
    }
}
