/*
 * Handles the on-demand download dialog answer. On "OK", a non-root collection reports true to the
 * callback, and a root collection starts the online toggle with the activity's downloadId. Any
 * other answer clears the shared isOnDemand flag.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion

class CollectionOnDemandConfirm(val query: CollectionOnDemandQuery) : TWXCallbackCompletion {

    override fun complete(error: String?) {
        if (error == "OK") {
            if (!query.collection.isRoot) {
                query.callback?.callback(true)
            } else {
                query.activity.toggleOfflineOptionCollectionOnline(
                    project = query.project,
                    collection = query.collection,
                    downloadId = query.activity.downloadId
                )
            }
        } else {
            TWXBaseCollectionActivity.isOnDemand = false
        }
    }
}
