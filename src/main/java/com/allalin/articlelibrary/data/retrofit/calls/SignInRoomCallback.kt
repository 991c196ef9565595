package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

import okhttp3.Response

class SignInRoomCallback(val outer : SignInRunnable, val token : String, val response : Response) : RoomCallback<Any> {
    override fun executeQuery(database: TWXDatabase): Any? {

        database.runInTransaction(ExecuteQueryRunnable(this, database))

        return null
    }

    override fun onResult(result: Any?) {

        TWXAnalyticsService.getInstance(outer.context)!!.signinWithEntitlementToken(token, outer.project)
        TWXLogger.info("Entitlement LOGIN succeed")
        TWXNewAnalyticsService.getInstance(outer.context)!!.trackEntitlementLogin(outer.project)
        TWXNewAnalyticsService.getInstance(outer.context)!!.startSessionForProject(outer.project)

        outer.callback.onResponse(response.code(), response.body())
    }

}
