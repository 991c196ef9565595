package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 19 to 20: the cached tables are created again at the current schema. */
class TWXMigration19To20 : Migration(19, 20) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
