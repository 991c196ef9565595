package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 24 to 25: the cached tables are created again at the current schema. */
class TWXMigration24To25 : Migration(24, 25) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
