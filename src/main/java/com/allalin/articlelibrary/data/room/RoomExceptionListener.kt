package com.allalin.articlelibrary.data.room

/** A context told when a task of [TWXDatabaseHelper.executeTask] fails. */
interface RoomExceptionListener {
    fun onDatabaseError(e: Exception?)
}
