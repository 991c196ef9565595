package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper

/**
 * On "OK" removes the collection's offline copy through [CollectionOfflineDeleteQuery].
 */
class CollectionOfflineConfirm(val outer: CollectionOfflineSizeQuery) : TWXCallbackCompletion {

    override fun complete(error: String?) {
        if (error == "OK") {
            TWXDatabaseHelper.executeTask(outer.activity, CollectionOfflineDeleteQuery(this))
        }
    }
}
