/*
 * Declares the Room database: nine entity tables at schema version 25, with Date and JSON-typed
 * columns mapped by the two converters. It has eleven DAO accessors; the browse and detail DAOs
 * only read content_items and own no table. Room generates the implementation.
 */
package com.allalin.articlelibrary.data.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.allalin.articlelibrary.data.room.converter.DateTypeConverter
import com.allalin.articlelibrary.data.room.converter.JsonTypeConverter
import com.allalin.articlelibrary.data.room.dao.TWXAnalyticsDao
import com.allalin.articlelibrary.data.room.dao.TWXAnalyticsDataDao
import com.allalin.articlelibrary.data.room.dao.TWXBrowseDao
import com.allalin.articlelibrary.data.room.dao.TWXCollectionDao
import com.allalin.articlelibrary.data.room.dao.TWXCollectionStyleDao
import com.allalin.articlelibrary.data.room.dao.TWXContentItemDao
import com.allalin.articlelibrary.data.room.dao.TWXCustomFontDao
import com.allalin.articlelibrary.data.room.dao.TWXDetailDao
import com.allalin.articlelibrary.data.room.dao.TWXDurationDao
import com.allalin.articlelibrary.data.room.dao.TWXItemStyleDao
import com.allalin.articlelibrary.data.room.dao.TWXProjectDao
import com.allalin.articlelibrary.data.room.models.TWXAnalytics
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject

/** The local cache of the server's project data plus the analytics events waiting to be sent. */
@Database(
    version = 25,
    exportSchema = false,
    entities = [TWXProject::class, TWXCollection::class, TWXContentItem::class, TWXCollectionStyle::class,
        TWXItemStyle::class, TWXCustomFont::class, TWXDuration::class, TWXAnalyticsData::class, TWXAnalytics::class]
)
/**
 * Date columns are stored as Long milliseconds, and maps and layer lists as JSON text. A new
 * column type needs its converter listed here.
 */
@TypeConverters(DateTypeConverter::class, JsonTypeConverter::class)
abstract class TWXDatabase : RoomDatabase() {
    abstract fun projectsDao(): TWXProjectDao
    abstract fun collectionsDao(): TWXCollectionDao
    abstract fun itemDao(): TWXContentItemDao
    abstract fun collectionStyleDao(): TWXCollectionStyleDao
    abstract fun itemStyleDao(): TWXItemStyleDao
    abstract fun durationDao(): TWXDurationDao
    abstract fun fontsDao(): TWXCustomFontDao
    /**
     * Reads content_items with the related styles and link targets.
     */
    abstract fun browseDao(): TWXBrowseDao
    /**
     * Returns a Cursor of id and content_type from content_items; the caller must close it.
     */
    abstract fun detailDao(): TWXDetailDao
    /**
     * Table analytics_data, the events of the platform provider.
     */
    abstract fun analyticsData(): TWXAnalyticsDataDao
    /**
     * Table analytics, the events of the new platform provider; each table is tagged and cleared
     * through its own DAO.
     */
    abstract fun analytics(): TWXAnalyticsDao
}
