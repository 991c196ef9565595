/*
 * Completes a sign-in once a new entitlement token is known. executeQuery runs
 * ExecuteQueryRunnable inside a database transaction and returns null. onResult then records the
 * token sign-in with both analytics services, starts a session for the project and finally passes
 * the HTTP response code and body to the SignInRunnable's callback.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

import okhttp3.Response

class SignInRoomCallback(val signIn : SignInRunnable, val token : String, val response : Response) : RoomCallback<Any> {
    override fun executeQuery(database: TWXDatabase): Any? {

        database.runInTransaction(ExecuteQueryRunnable(this, database))

        return null
    }

    override fun onResult(result: Any?) {

        TWXAnalyticsService.getInstance(signIn.context)!!.signinWithEntitlementToken(token, signIn.project)
        TWXLogger.info("Entitlement LOGIN succeed")
        TWXNewAnalyticsService.getInstance(signIn.context)!!.trackEntitlementLogin(signIn.project)
        TWXNewAnalyticsService.getInstance(signIn.context)!!.startSessionForProject(signIn.project)

        signIn.callback.onResponse(response.code(), response.body())
    }

}
