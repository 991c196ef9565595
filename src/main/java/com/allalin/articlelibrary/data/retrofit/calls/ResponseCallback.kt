/*
 * Stores an application answer as a database task. executeQuery runs ExecuteQuery in one
 * transaction and keeps any exception. onResult runs afterwards, turns an HTTP error or that
 * exception into the loader's throwable and marks the app as loaded.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import retrofit2.Response

/** Writes the application answer into the database in one transaction, then reports to the loader. */
internal class ResponseCallback(val requestCallback: ApplicationRunCallback.RequestCallback, val apiResponse: Response<*>) : RoomCallback<Any> {
    /**
     * Set in executeQuery, read later in onResult.
     */
    private var failure: Exception? = null

    override fun executeQuery(database: TWXDatabase): Any? {
        try {
            database.runInTransaction(ExecuteQuery(this, database))
        } catch (e: Exception) {
            failure = e
        }
        return null
    }

    override fun onResult(result: Any?) {
        val loader = requestCallback.runCallback.loader
        if (!apiResponse.isSuccessful) {
            loader.code = apiResponse.code()
            loader.throwable = TWXRetrofitBase.readError(Exception(apiResponse.errorBody()?.string() ?: apiResponse.message()))
        }
        // A database failure replaces an HTTP error message set just above.
        if (failure != null) loader.throwable = failure
        loader.appHasLoaded = true
        loader.appAndResourceReady()
    }
}
