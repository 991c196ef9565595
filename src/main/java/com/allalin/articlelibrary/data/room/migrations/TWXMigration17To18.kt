package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 17 to 18: the cached tables are created again at the current schema. */
class TWXMigration17To18 : Migration(17, 18) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
