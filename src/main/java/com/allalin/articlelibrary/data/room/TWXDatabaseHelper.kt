/*
 * Manages local storage. It builds and caches one Room database whose file name depends on debug
 * mode, reviewer mode and application id, and it runs work against that database on the IO
 * dispatcher. It also queries a separate full-text search SQLite file for each project.
 * getDatabase reuses the cached instance while it is open and builds a new one otherwise, so any
 * executeTask after closeDatabase reopens it. Both executeTask variants catch failures and report
 * them on the main thread to the context when it implements RoomExceptionListener.
 */
package com.allalin.articlelibrary.data.room

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import androidx.room.Room
import androidx.room.migration.Migration

import com.allalin.articlelibrary.data.room.migrations.TWXMigration12To16
import com.allalin.articlelibrary.data.room.migrations.TWXMigration16To17
import com.allalin.articlelibrary.data.room.migrations.TWXMigration17To18
import com.allalin.articlelibrary.data.room.migrations.TWXMigration18To19
import com.allalin.articlelibrary.data.room.migrations.TWXMigration19To20
import com.allalin.articlelibrary.data.room.migrations.TWXMigration20To21
import com.allalin.articlelibrary.data.room.migrations.TWXMigration21To22
import com.allalin.articlelibrary.data.room.migrations.TWXMigration22To23
import com.allalin.articlelibrary.data.room.migrations.TWXMigration23To24
import com.allalin.articlelibrary.data.room.migrations.TWXMigration24To25
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.core.TWXLogger

import java.io.File

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object TWXDatabaseHelper {
    const val EXTENSION = ".sqlite"
    /**
     * Shared instance, read and written inside the synchronized getDatabase; after closeDatabase
     * it is replaced on the next request.
     */
    private var db: TWXDatabase? = null

    // Get the path of the FTS search database for the given project
    @JvmStatic
    fun getSearchDBPath(context: Context?, projectId: String): File {
        // Debug and release builds use different prefixes; for project "abc" in release, the
        // database directory is followed directly by "release.search.abc.sqlite".
        val filePath = if (TWXDebugKit.isDebugMode()) {
            "${TWXFileKit.databasePath(context!!)}debug.search.${projectId}${EXTENSION}"
        } else {
            "${TWXFileKit.databasePath(context!!)}release.search.${projectId}${EXTENSION}"
        }
        return File(filePath)
    }

    // Create the database name and cache dir
    @JvmStatic
    fun getDatabasePath(context: Context?): String {
        // Creates the directory before Room is handed a file inside it; the returned name differs
        // by debug and reviewer mode, so these modes never resolve to the same file.
        TWXFileKit.createDirectory(TWXFileKit.databasePath(context!!))

        return if (TWXDebugKit.isDebugMode()) {
            if (TWXReaderSettings.isReviewerMode()) {
                "${TWXFileKit.databasePath(context)}debug.reviewer${EXTENSION}"
            } else {
                "${TWXFileKit.databasePath(context)}debug.${TWXReaderSettings.applicationId()}${EXTENSION}"
            }
        } else {
            if (TWXReaderSettings.isReviewerMode()) {
                "${TWXFileKit.databasePath(context)}release.reviewercom.allalin.articlelibrary${EXTENSION}"
            } else {
                "${TWXFileKit.databasePath(context)}release.${TWXReaderSettings.applicationId()}com.allalin.articlelibrary${EXTENSION}"
            }
        }
    }

    // Close database
    @JvmStatic
    fun closeDatabase() {
        if (db?.isOpen == true) db?.close()
    }

    // Search can only be employed if there is a .sqlite FTS db present
    @JvmStatic
    fun canSearch(context: Context?, project: TWXProject): Boolean {
        // Only checks that the file exists; it neither opens it nor verifies its tables.
        return getSearchDBPath(context, project.id).exists()
    }

    // Search for the given query and return contentitem UUIDs
    @JvmStatic
    fun search(context: Context?, query: String, project: TWXProject): ArrayList<String> {
        val result: ArrayList<String> = ArrayList()
        var cursor: Cursor? = null
        var ftsDB: SQLiteDatabase? = null

        try {
            // The per-project file is opened on every call; if it is missing or unreadable, the
            // exception is logged and an empty list is returned.
            ftsDB = SQLiteDatabase.openDatabase(getSearchDBPath(context, project.id).path, null, SQLiteDatabase.OPEN_READWRITE)

            val sql = "SELECT DISTINCT ContentItemUUID\n" +
                    "FROM search_index \n" +
                    "WHERE search_index MATCH ?\n" +
                    "LIMIT 100"

            // Append a trailing wildcard so MATCH does a prefix search
            val prefixQuery = "$query*"

            // The query is bound as a parameter, so "alp" is sent as "alp*". DISTINCT with LIMIT
            // 100 yields at most 100 unique UUIDs.
            cursor = ftsDB.rawQuery(sql, arrayOf(prefixQuery))
            // With zero rows the list stays empty; otherwise the first row is read, then each
            // following row in cursor order.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                result.add(cursor.getString(cursor.getColumnIndex("ContentItemUUID")))
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(cursor.getColumnIndex("ContentItemUUID")))
                }
                cursor.close()
                ftsDB.close()
            }

        } catch (e: Exception) {
            TWXLogger.error(e)
        } finally {
            // Releases the cursor and the database on every path, including when an exception was
            // thrown mid-read.
            cursor?.close()
            ftsDB?.close()
        }

        // Errors never propagate; callers receive whatever was collected, which may be empty.
        return result
    }

    // Return the open database instance or build a new one
    @JvmStatic
    @Synchronized
    fun getDatabase(context: Context?): TWXDatabase? {
        // The synchronized lock stops concurrent IO coroutines from building two instances over
        // the same file.
        if (db?.isOpen == true) return db

        val dbBuilder = Room.databaseBuilder(context!!, TWXDatabase::class.java, getDatabasePath(context))
        // Only release builds fall back to a destructive rebuild when no migration path exists;
        // debug builds fail on a missing migration instead.
        dbBuilder.addMigrations(*getMigrations())
        if (!TWXDebugKit.isDebugMode()) {
            dbBuilder.fallbackToDestructiveMigration() // IF there is no migration we will use this to refresh the local cache
        }

        db = dbBuilder.build()

        return db
    }

    /**
     * Runs work with no result on the IO dispatcher; failures are logged and forwarded on the main
     * thread, and no success signal is sent.
     */
    @JvmStatic
    fun executeTask(context: Context?, callback: RoomExecutor) {
        // First caller in the library outside this helper
        val threadName = Thread.currentThread().stackTrace.find { element ->
            element.className.contains("com.allalin.articlelibrary.")
                    && !element.className.contains(TWXDatabaseHelper::class.java.simpleName)
        }

        // Each call starts a new standalone coroutine scope, so the work is not cancelled along
        // with the caller.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                callback.execute(getDatabase(context))
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    TWXLogger.error("ROOM ERROR", e)
                    // Only a context that implements RoomExceptionListener hears about the
                    // failure; any other context gets just the log entry.
                    if (context is RoomExceptionListener) {
                        context.onDatabaseError(e)
                    }
                }
            }
        }
    }

    // Query the database, fetch it asynchronously and return a result through the given callback(using the main thread)
    @JvmStatic
    fun executeTask(context: Context?, callback: RoomCallback<*>) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The query runs on IO and onResult runs on the main thread; if executeQuery
                // throws, onResult is never called and the error path runs instead.
                val result = callback.executeQuery(getDatabase(context)!!)
                withContext(Dispatchers.Main) { callback.onResult(result) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    TWXLogger.error("ROOM ERROR", e)
                    if (context is RoomExceptionListener) {
                        context.onDatabaseError(e)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun getMigrations(): Array<Migration> {
        // Ordered by schema version from 12 up to 25; a new version needs its migration appended
        // here, or release builds rebuild the database destructively on upgrade.
        return arrayOf(
            TWXMigration12To16(),
            TWXMigration16To17(),
            TWXMigration17To18(),
            TWXMigration18To19(),
            TWXMigration19To20(),
            TWXMigration20To21(),
            TWXMigration21To22(),
            TWXMigration22To23(),
            TWXMigration23To24(),
            TWXMigration24To25()
        )
    }

}
