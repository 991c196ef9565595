package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion

class CollectionOnlineIconConfirm(val outer: CollectionOnlineIconQuery) : TWXCallbackCompletion {

    override fun complete(error: String?) {
        // Only the exact string "OK" confirms; null or any other value is treated as cancel.
        if (error == "OK") {
            outer.activity.toggleOfflineOptionCollectionOnline(
                outer.project,
                outer.collection,
                outer.activity.downloadId
            )
            outer.callback?.callback(true)
        }
    }
}
