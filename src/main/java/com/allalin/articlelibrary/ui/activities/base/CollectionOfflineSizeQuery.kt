/*
 * Reads the stored size of a collection. If something is stored, it asks the user to confirm
 * deleting the offline copy; otherwise it turns offline mode off directly. executeQuery returns
 * the size from the collections DAO. onResult receives that size and, for the dialog, hands this
 * query to CollectionOfflineConfirm.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.TWXAlerter

class CollectionOfflineSizeQuery(
    val activity: TWXBaseCollectionActivity,
    val project: TWXProject,
    val collection: TWXCollection,
    val contentItem: TWXContentItem?,
    val callback: TWXCallbackWithResult<Boolean>?
) : RoomCallback<Long?> {

    override fun executeQuery(database: TWXDatabase): Long {

        return database.collectionsDao()!!.getCollectionSize(
            projectId = project.id,
            id = collection.id
        )

    }

    override fun onResult(result: Any?) {
        // A null or zero size means nothing to delete. For example, 0L skips the dialog and calls
        // renewCollectionOffline(false), while a size such as 2048 shows the delete dialog.
        if (result != null && result != 0.toLong()) {
            TWXAlerter.showOkCancel(
                "",
                activity.resources.getString(R.string.offline_dialog_delete_text),
                activity.context,
                activity.resources.getString(R.string.offline_button_delete),
                activity.resources.getString(R.string.cancel),
                CollectionOfflineConfirm(this)
            )
        } else {
            activity.renewCollectionOffline(false)
        }
    }
}
