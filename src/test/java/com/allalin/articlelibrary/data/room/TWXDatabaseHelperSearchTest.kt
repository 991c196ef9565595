/*
 * Tests TWXDatabaseHelper's search over a project's downloaded search file, an SQLite FTS4 table
 * written by writeSearchIndex. canSearch turns true once the file exists. search returns each
 * matching item id once, found by word prefix, at most 100 of them, and an empty list when the
 * file has no index table. The first test also uses SQLiteDatabase's hidden getActiveDatabases to
 * check that no search leaves the file open.
 */
package com.allalin.articlelibrary.data.room

import android.database.sqlite.SQLiteDatabase
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.models.TWXProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TWXDatabaseHelperSearchTest : TWXTestState() {
    private val project = TWXProject().apply { id = "search-project" }

    @Test
    fun searchFindsItemIdsByWordPrefixInTheDownloadedIndex() {
        assertFalse(TWXDatabaseHelper.canSearch(app, project))
        // item-1 has two rows that both match "alp", so the expected single id shows that results
        // are not repeated.
        writeSearchIndex(project.id, "item-1" to "Mountain railways of the Alps", "item-1" to "Alpine passes", "item-2" to "Harbours and lighthouses")

        assertTrue(TWXDatabaseHelper.canSearch(app, project))
        // "alp" finds "Alps" and "Alpine" by prefix despite the capital letters.
        assertEquals(listOf("item-1"), TWXDatabaseHelper.search(app, "alp", project))
        assertEquals(listOf("item-2"), TWXDatabaseHelper.search(app, "lighthouse", project))
        assertEquals(emptyList<String>(), TWXDatabaseHelper.search(app, "desert", project))
        // No search leaves its file open, a search that finds nothing included.
        val active = SQLiteDatabase::class.java.getDeclaredMethod("getActiveDatabases").apply { isAccessible = true }
        // The list of open databases is filtered to the search file's path and must be empty after
        // all three searches, including the one that found nothing.
        assertEquals(emptyList<String>(), (active.invoke(null) as List<*>).map { (it as SQLiteDatabase).path }.filter { it == TWXDatabaseHelper.getSearchDBPath(app, project.id).path })
    }

    @Test
    fun searchGivesAtMostAHundredIdsAndNothingFromAFileWithoutAnIndex() {
        // Builds 120 rows, item-1 to item-120, each matching "glac", to exceed the cap of 100.
        writeSearchIndex(project.id, *Array(120) { "item-${it + 1}" to "Glacier ${it + 1}" })
        assertEquals(100, TWXDatabaseHelper.search(app, "glac", project).size)

        val broken = TWXProject().apply { id = "broken-project" }
        // This creates an empty database file with no search_index table: canSearch is true
        // because the file exists, but search gives an empty list instead of an error.
        SQLiteDatabase.openOrCreateDatabase(TWXDatabaseHelper.getSearchDBPath(app, broken.id), null).close()
        assertTrue(TWXDatabaseHelper.canSearch(app, broken))
        assertEquals(emptyList<String>(), TWXDatabaseHelper.search(app, "glac", broken))
    }
}

/** Writes the project's downloaded search file: an FTS4 index of (item id, text) rows. */
internal fun writeSearchIndex(projectId: String, vararg rows: Pair<String, String>) {
    // The parent folders are made first because the project's search folder may not exist yet.
    val file = TWXDatabaseHelper.getSearchDBPath(TWXTestState.app, projectId).apply { parentFile!!.mkdirs() }
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, text)")
        // The values are bound as arguments, so text containing quotes needs no escaping.
        rows.forEach { db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf(it.first, it.second)) }
    }
}
