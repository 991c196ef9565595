package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 12 to 16: the cached tables are created again at the current schema. */
class TWXMigration12To16 : Migration(12, 16) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
