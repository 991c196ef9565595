package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity
import android.content.Context
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Loads a project (the application call) from the distribution server into the database. */
object ApplicationCalls : TWXRetrofitBase() {

    /** Loads project [projectId] with its resources; [callback] gets (code, null) or the failure on the main thread. */
    @JvmStatic
    fun application(context: Context?, projectId: String?, token: String?, useCache: Boolean, callback: TWXRetroCallback<*>?) {
        val loader = ApplicationLoader(callback, context as? Activity, projectId, useCache, token ?: "")
        CoroutineScope(Dispatchers.IO).launch { loader.run() }
    }

    /** Keeps the local-only values of the stored project on the fresh one, and the new entitlement token if any. */
    @JvmStatic
    fun setProjectValues(current: TWXProject?, fresh: TWXProject, token: String?): TWXProject {
        if (current != null) {
            fresh.lastVisit = current.lastVisit
            fresh.lastRecievedUri = current.lastRecievedUri
            fresh.entitlementToken = current.entitlementToken
        }
        if (token != null) {
            fresh.entitlementToken = token
        }
        return fresh
    }
}
