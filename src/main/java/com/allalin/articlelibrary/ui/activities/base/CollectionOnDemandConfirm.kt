package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion

class CollectionOnDemandConfirm(val outer: CollectionOnDemandQuery) : TWXCallbackCompletion {

    override fun complete(error: String?) {
        if (error == "OK") {
            // Non-root collections hand the confirmation back through the callback; root
            // collections start the offline toggle here.
            if (!outer.collection.isRoot) {
                outer.callback?.callback(true)
            } else {
                outer.activity.toggleOfflineOptionCollectionOnline(
                    project = outer.project,
                    collection = outer.collection,
                    downloadId = outer.activity.downloadId
                )
            }
        } else {
            // Any answer other than "OK" resets the shared on-demand flag.
            TWXBaseCollectionActivity.isOnDemand = false
        }
    }
}
