/*
 * On an "OK" answer, starts the online toggle for the query's collection with the activity's
 * downloadId and reports true to the optional callback. Any other answer does nothing.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion

class CollectionOnlineIconConfirm(val query: CollectionOnlineIconQuery) : TWXCallbackCompletion {

    override fun complete(error: String?) {
        if (error == "OK") {
            query.activity.toggleOfflineOptionCollectionOnline(
                query.project,
                query.collection,
                query.activity.downloadId
            )
            query.callback?.callback(true)
        }
    }
}
