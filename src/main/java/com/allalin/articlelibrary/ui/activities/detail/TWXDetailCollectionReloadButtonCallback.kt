package com.allalin.articlelibrary.ui.activities.detail

import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper

/** Reload button of the empty detail collection: reads the collection's items again. */
internal class TWXDetailCollectionReloadButtonCallback(private val reloadDataCallback: TWXDetailCollectionReloadDataCallback) : TWXCallback {

    override fun callback() {
        TWXDatabaseHelper.executeTask(reloadDataCallback.activity, reloadDataCallback)
    }
}
