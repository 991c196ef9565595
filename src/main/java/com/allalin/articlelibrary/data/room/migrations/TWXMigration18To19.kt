package com.allalin.articlelibrary.data.room.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Schema 18 to 19: the cached tables are created again at the current schema. */
class TWXMigration18To19 : Migration(18, 19) {
    override fun migrate(database: SupportSQLiteDatabase) = TWXSchema.recreate(database)
}
