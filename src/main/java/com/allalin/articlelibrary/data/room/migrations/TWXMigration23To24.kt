package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 23 to 24: the cached tables are created again at the current schema. */
class TWXMigration23To24 : Migration(23, 24) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
