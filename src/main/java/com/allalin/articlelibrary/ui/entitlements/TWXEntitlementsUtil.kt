/*
 * Builds the URL of one entitlement-server action for a project and collection.
 */
package com.allalin.articlelibrary.ui.entitlements

import android.content.Context
import android.net.Uri
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings

/** Addresses of the entitlement server's actions (sign in...) for a project. */
object TWXEntitlementsUtil {

    @JvmStatic
    fun urlForAction(project: TWXProject, collection: TWXCollection, action: String, context: Context): String {
        // For the action "signin", the result is the project's API base with
        // "/entitlements/signin" appended, plus encoded app_id and collection_id query parameters.
        return Uri.parse(TWXRetrofitBase.getApi(project.id)).buildUpon()
            .appendPath("entitlements")
            .appendPath(action)
            .appendQueryParameter("app_id", TWXReaderSettings.appIdentifier(context))
            .appendQueryParameter("collection_id", collection.id)
            .build().toString()
    }
}
