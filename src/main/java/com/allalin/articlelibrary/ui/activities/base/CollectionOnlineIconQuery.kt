/*
 * Reads a collection's stored size and, when it is non-null and non-zero, shows the download
 * confirmation dialog. It hands this query to CollectionOnlineIconConfirm, which later reads the
 * query's activity, project, collection and callback.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.TWXAlerter

class CollectionOnlineIconQuery(
    val activity: TWXBaseCollectionActivity,
    val project: TWXProject,
    val collection: TWXCollection,
    val callback: TWXCallbackWithResult<Boolean>?
) : RoomCallback<Long?> {

    override fun executeQuery(database: TWXDatabase): Long {

        return database.collectionsDao()!!.getCollectionSize(
            projectId = project.id,
            id = collection.id
        )

    }

    override fun onResult(result: Any?) {
        // A zero or null size ends here silently. For example, 0L shows no dialog and leaves the
        // callback uncalled, unlike the offline size query, which falls back to
        // renewCollectionOffline(false).
        if (result != null && result != 0.toLong()) {
            TWXAlerter.showOkCancel(
                "",
                activity.resources.getString(R.string.offline_dialog_download_text),
                activity.context,
                activity.resources.getString(R.string.offline_button_download),
                activity.resources.getString(R.string.cancel),
                CollectionOnlineIconConfirm(this)
            )
        }
    }
}
