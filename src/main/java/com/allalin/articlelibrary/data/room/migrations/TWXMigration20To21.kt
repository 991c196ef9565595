package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 20 to 21: the cached tables are created again at the current schema. */
class TWXMigration20To21 : Migration(20, 21) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
