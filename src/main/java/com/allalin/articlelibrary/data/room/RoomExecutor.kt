package com.allalin.articlelibrary.data.room

/** Work run on an IO thread by [TWXDatabaseHelper.executeTask], without a result. */
interface RoomExecutor {
    fun execute(database: TWXDatabase?)
}
