package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 22 to 23: the cached tables are created again at the current schema. */
class TWXMigration22To23 : Migration(22, 23) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
