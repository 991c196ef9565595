package com.allalin.articlelibrary.data.room

import android.database.sqlite.SQLiteDatabase
import com.allalin.articlelibrary.data.room.models.TWXProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TWXDatabaseHelperSearchTest {
    private val context = RuntimeEnvironment.getApplication()
    private val project = TWXProject().apply { id = "search-project" }

    @Test
    fun searchFindsItemIdsByWordPrefixInTheDownloadedIndex() {
        assertFalse(TWXDatabaseHelper.canSearch(context, project))
        val file = TWXDatabaseHelper.getSearchDBPath(context, project.id)
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, text)")
            db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf("item-1", "Mountain railways of the Alps"))
            db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf("item-1", "Alpine passes"))
            db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf("item-2", "Harbours and lighthouses"))
        }

        assertTrue(TWXDatabaseHelper.canSearch(context, project))
        assertEquals(listOf("item-1"), TWXDatabaseHelper.search(context, "alp", project))
        assertEquals(listOf("item-2"), TWXDatabaseHelper.search(context, "lighthouse", project))
        assertEquals(emptyList<String>(), TWXDatabaseHelper.search(context, "desert", project))
    }

    @Test
    fun searchGivesAtMostAHundredIdsAndNothingFromAFileWithoutAnIndex() {
        val file = TWXDatabaseHelper.getSearchDBPath(context, project.id)
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE VIRTUAL TABLE search_index USING fts4(ContentItemUUID, text)")
            for (i in 1..120) db.execSQL("INSERT INTO search_index VALUES (?, ?)", arrayOf("item-$i", "Glacier $i"))
        }
        assertEquals(100, TWXDatabaseHelper.search(context, "glac", project).size)

        val broken = TWXProject().apply { id = "broken-project" }
        SQLiteDatabase.openOrCreateDatabase(TWXDatabaseHelper.getSearchDBPath(context, broken.id), null).close()
        assertTrue(TWXDatabaseHelper.canSearch(context, broken))
        assertEquals(emptyList<String>(), TWXDatabaseHelper.search(context, "glac", broken))
    }
}
