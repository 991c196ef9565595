package com.allalin.articlelibrary.data.room

import com.allalin.articlelibrary.TWXTestState
import android.database.sqlite.SQLiteDatabase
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
        val file = TWXDatabaseHelper.getSearchDBPath(app, project.id)
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, text)")
            db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf("item-1", "Mountain railways of the Alps"))
            db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf("item-1", "Alpine passes"))
            db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf("item-2", "Harbours and lighthouses"))
        }

        assertTrue(TWXDatabaseHelper.canSearch(app, project))
        assertEquals(listOf("item-1"), TWXDatabaseHelper.search(app, "alp", project))
        assertEquals(listOf("item-2"), TWXDatabaseHelper.search(app, "lighthouse", project))
        assertEquals(emptyList<String>(), TWXDatabaseHelper.search(app, "desert", project))
    }

    @Test
    fun searchGivesAtMostAHundredIdsAndNothingFromAFileWithoutAnIndex() {
        val file = TWXDatabaseHelper.getSearchDBPath(app, project.id)
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, text)")
            for (i in 1..120) db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf("item-$i", "Glacier $i"))
        }
        assertEquals(100, TWXDatabaseHelper.search(app, "glac", project).size)

        val broken = TWXProject().apply { id = "broken-project" }
        SQLiteDatabase.openOrCreateDatabase(TWXDatabaseHelper.getSearchDBPath(app, broken.id), null).close()
        assertTrue(TWXDatabaseHelper.canSearch(app, broken))
        assertEquals(emptyList<String>(), TWXDatabaseHelper.search(app, "glac", broken))
    }
}
