package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 16 to 17: the cached tables are created again at the current schema. */
class TWXMigration16To17 : Migration(16, 17) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
