package com.allalin.articlelibrary.data.room

/** A query run by [TWXDatabaseHelper.executeTask]: [executeQuery] on an IO thread, then [onResult] on the main thread. */
interface RoomCallback<T> {
    fun executeQuery(database: TWXDatabase): T?

    fun onResult(result: Any?)
}
