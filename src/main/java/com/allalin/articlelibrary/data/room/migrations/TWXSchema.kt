/*
 * Rebuilds the cached tables at the current schema: recreate walks a fixed, ordered map of table
 * names to column definitions and, for each table, drops it and creates it again. Each migration
 * from 17 to 25 calls recreate, so every such step ends with the same nine empty tables, and any
 * rows held before are lost. A column change in an entity has to be mirrored in the matching
 * string here, because Room checks the tables after a migration against the entities it was built
 * with.
 */
package com.allalin.articlelibrary.data.room.migrations

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The tables of the current schema (version 25) as the entities define them. The database caches
 * the server's data, so a migration drops the tables and creates them again at this schema.
 */
object TWXSchema {
    /**
     * Maps each table name to its column list, written as the SQL the Room entities produce.
     * linkedMapOf keeps insertion order, so tables are dropped and created in this order. The
     * autoincrement tables declare their key inline, while the others end with PRIMARY KEY(`id`).
     */
    private val TABLES = linkedMapOf(
        "projects" to "`id` TEXT NOT NULL, `title` TEXT, `entitlement_token` TEXT, `entitlements_enabled` INTEGER NOT NULL, `entitlements_auto_logout` INTEGER NOT NULL, `entitlements_login_title` TEXT, `entitlements_logout_title` TEXT, `entitlements_login_description` TEXT, `entitlements_logout_description` TEXT, `show_unpublished` INTEGER NOT NULL, `last_visit` INTEGER, `last_recieved_uri` TEXT, `next_full_reload` INTEGER, `nav_bar_tint_color` TEXT, `nav_bar_background_color` TEXT, `nav_bar_foreground_color` TEXT, `title_font_id` TEXT, `title_font_size` REAL NOT NULL, `allow_social_sharing` INTEGER NOT NULL, `blur_when_in_background` INTEGER NOT NULL, `offline_mode` INTEGER NOT NULL, `support_email` TEXT, `privacy_policy_url` TEXT, `privacy_policy_button_title` TEXT, `search_collection_style_id` TEXT, `search_cell_style_id` TEXT, `use_hamburger_menu` INTEGER NOT NULL, `hamburger_menu_width` REAL NOT NULL, PRIMARY KEY(`id`)",
        "collections" to "`id` TEXT NOT NULL, `project_id` TEXT NOT NULL, `title` TEXT, `name` TEXT, `is_root` INTEGER NOT NULL, `is_offline` INTEGER NOT NULL, `is_atomic` INTEGER NOT NULL, `open_collection_as` TEXT, `collection_style_id` TEXT, `requires_entitlements` INTEGER NOT NULL, `is_free` INTEGER, `product_identifier` TEXT, `purchase_title` TEXT, `purchase_info` TEXT, PRIMARY KEY(`id`)",
        "content_items" to "`id` TEXT NOT NULL, `project_id` TEXT NOT NULL, `collection_id` TEXT, `item_style_id` TEXT, `name` TEXT, `title` TEXT, `content_type` TEXT, `content_data` TEXT, `target_collection_id` TEXT, `has_content` INTEGER NOT NULL, `content_size` INTEGER NOT NULL, `disk_usage` INTEGER NOT NULL, `image_library` TEXT, `text_library` TEXT, `order_position` INTEGER NOT NULL, `is_free` INTEGER NOT NULL, `product_identifier` TEXT, `purchase_title` TEXT, `purchase_info` TEXT, `article_url` TEXT NOT NULL, `sharing_text` TEXT, `content_url_string` TEXT, `is_packaged` INTEGER NOT NULL, `content_template` TEXT, `last_visit` INTEGER, PRIMARY KEY(`id`)",
        "collection_styles" to "`id` TEXT NOT NULL, `project_id` TEXT, `background_color` TEXT, `scroll_direction` TEXT, `number_of_columns` INTEGER NOT NULL, `spacing_vertical` REAL NOT NULL, PRIMARY KEY(`id`)",
        "item_styles" to "`id` TEXT NOT NULL, `project_id` TEXT, `width` REAL NOT NULL, `height` REAL NOT NULL, `background_color` TEXT, `text_layers` TEXT, `image_layers` TEXT, `line_layers` TEXT, `status_layers` TEXT, PRIMARY KEY(`id`)",
        "custom_fonts" to "`id` TEXT NOT NULL, `project_id` TEXT, `name` TEXT, `file_name` TEXT, PRIMARY KEY(`id`)",
        "durations" to "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `project_id` TEXT, `title` TEXT, `product_identifier` TEXT, `summary` TEXT",
        "analytics_data" to "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `json` TEXT, `event` TEXT, `provider` TEXT, `session_id` TEXT",
        "analytics" to "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `json` TEXT, `event` TEXT, `session_id` TEXT"
    )

    /**
     * Static for Java callers. Each drop and create runs through execSQL on the database Room
     * passes to the migration; this method opens no transaction of its own.
     */
    @JvmStatic
    fun recreate(database: SupportSQLiteDatabase) {
        for ((table, columns) in TABLES) {
            // Dropping first removes a table left in an older layout; IF EXISTS lets the statement
            // pass when the table was never there.
            database.execSQL("DROP TABLE IF EXISTS `$table`")
            // The table was just dropped, so IF NOT EXISTS never skips this statement, and the
            // table always comes out in the layout from TABLES.
            database.execSQL("CREATE TABLE IF NOT EXISTS `$table` ($columns)")
        }
    }
}
