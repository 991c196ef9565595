package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 21 to 22: the cached tables are created again at the current schema. */
class TWXMigration21To22 : Migration(21, 22) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
