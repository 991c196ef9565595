/*
 * Tests the Room database. It stores a parsed project answer and reads it back through the DAOs
 * and the threading the screens use. It checks that a failed task is reported to a listening
 * context. It checks that older schema versions are brought to version 25. The first test parses
 * the JSON with the app's Gson, inserts every part in one transaction, and runs the browse query
 * through executeTask: the query on IO, the result on the main thread. It then checks many DAO
 * lookups and a Parcel round trip. The migration test writes bare version 24, 12 and 5 files and
 * lets the helper open each one.
 */
package com.allalin.articlelibrary.data.room

import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import android.os.Parcel
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations
import com.allalin.articlelibrary.kits.TWXGsonKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class TWXDatabaseTest : TWXTestState() {

    /**
     * The answer has root and paid collections. In root, b is a collection link to paid with
     * orderPosition 2 and a null textLibrary, and a has orderPosition 1. Item c sits in paid.
     */
    private val answer = """{"project":{"id":"p1","title":"Sample","entitlementsEnabled":true},
      "durations":[{"projectId":"p1","title":"Month","productIdentifier":"reader.subscription.monthly"}],
      "fonts":[{"id":"f1","name":"Serif","fileName":"serif.ttf"}],
      "collectionStyles":[{"id":"cs1","projectId":"p1","numberOfColumns":3}],
      "itemStyles":[{"id":"is1","width":300,"height":200,"textLayers":[{"key":"title","fontId":"f1"}]}],
      "collections":[{"id":"root","projectId":"p1","isRoot":true,"collectionStyleId":"cs1","free":true},
        {"id":"paid","projectId":"p1","openCollectionAs":"detail","productIdentifier":"reader.collection.paid"}],
      "items":[{"id":"b","projectId":"p1","collectionId":"root","itemStyleId":"is1","contentType":"collection-link","targetCollectionId":"paid","orderPosition":2,"free":true,"textLibrary":null},
        {"id":"a","projectId":"p1","collectionId":"root","itemStyleId":"is1","contentType":"web","orderPosition":1,"hasContent":true,"contentSize":100,"textLibrary":{"title":"A"}},
        {"id":"c","projectId":"p1","collectionId":"paid","contentType":"image","hasContent":true,"contentSize":50}]}"""

    @Test
    fun aLoadedProjectIsStoredAndReadBackAsTheScreensReadIt() {
        val loaded = TWXGsonKit.getGson().fromJson(answer, TWXProjectWithRelations::class.java)
        query { db ->
            db.runInTransaction(Runnable {
                db.projectsDao().insert(loaded.project)
                loaded.durations!!.forEach { db.durationDao().insert(it) }
                // Fonts and item styles in the answer carry no projectId, so it is set to p1
                // before each insert.
                loaded.fonts!!.forEach { it.projectId = "p1"; db.fontsDao().insert(it) }
                loaded.collectionStyles!!.forEach { db.collectionStyleDao().insert(it) }
                loaded.itemStyles!!.forEach { it.projectId = "p1"; db.itemStyleDao().insert(it) }
                loaded.collections!!.forEach { db.collectionsDao().insert(it) }
                loaded.items!!.forEach { db.itemDao().insert(it) }
            })
        }
        // The browse screen's query, run as the screens run it: IO, then the result on the main thread.
        var browse: List<TWXContentItemWithRelation>? = null
        // executeQuery runs with the database, and its untyped result is handed to onResult, which
        // casts it back.
        TWXDatabaseHelper.executeTask(app, object : RoomCallback<List<TWXContentItemWithRelation>> {
            override fun executeQuery(database: TWXDatabase) = database.browseDao().getItems("root")
            @Suppress("UNCHECKED_CAST")
            override fun onResult(result: Any?) { browse = result as List<TWXContentItemWithRelation> }
        })
        // onResult arrives later on the main thread, so the test polls until browse is set.
        waitFor("the browse query") { browse != null }
        // Only root's items come back, ordered by orderPosition: a (1) before b (2), although b
        // comes first in the answer.
        assertEquals(listOf("a", "b"), browse!!.map { it.item!!.id })
        assertEquals("title", browse!![0].itemStyle!![0].textLayers!![0].key)
        assertEquals("A", browse!![0].item!!.textLibrary!!["title"])
        // b's target collection id resolves to the paid collection in its relation.
        assertEquals("paid", browse!![1].collections[0].id)
        // The adapter writes the price into every item's text library, even one sent without.
        assertTrue(browse!!.all { it.item!!.textLibrary != null && it.item!!.imageLibrary != null })

        query { db ->
            assertTrue(db.projectsDao().getProjectById("p1")!!.supportsEntitlements())
            // The root is the collection stored with isRoot true.
            val root = db.collectionsDao().getRoot("p1")!!
            assertEquals("root", root.id)
            // root's collectionStyleId cs1 leads to the style with 3 columns.
            assertEquals(3, db.collectionStyleDao().getFromCollectionStyleId("p1", root.collectionStyleId)!!.numberOfColumns)
            // "ROOT" still finds the collection with id "root".
            assertEquals("root", db.collectionsDao().find("ROOT")!!.id)
            // paid has no free field in the answer, so it is stored as not free.
            assertEquals(false, db.collectionsDao().getById("paid")!!.isFree)
            assertEquals("serif.ttf", db.fontsDao().getAll()!!.single().fileName)
            assertEquals("Month", db.durationDao().getByProductIdentifier("reader.subscription.monthly")!!.title)
            // The size sums contentSize over root's items: a gives 100 and b has none, so 100; c's
            // 50 belongs to paid.
            assertEquals(100L, db.collectionsDao().getCollectionSize(projectId = "p1", id = "root"))
            // Only b has paid as its target collection.
            assertEquals(listOf("b"), db.itemDao().getByTargetCollectionId("p1", "paid")!!.map { it.id })
            // Ids with no stored item, such as x, are skipped.
            assertEquals(listOf("c"), db.browseDao().getItemsByIds(listOf("c", "x"))!!.map { it.item!!.id })
            // The cursor lists paid's items, and c's content_type is image; use closes the cursor.
            db.detailDao().getIdAndContentType("paid")!!.use {
                assertTrue(it.moveToFirst()); assertEquals("image", it.getString(it.getColumnIndex("content_type")))
            }
            // The arguments are collection id first, then project id.
            db.collectionsDao().updateIsOffline("root", "p1", true)
            assertTrue(db.collectionsDao().getById("root")!!.isOffline())
        }
        // Items travel in intents.
        val item = query { it.itemDao().getById("a")!! }
        // setDataPosition(0) rewinds the parcel so the read starts at the written item, and
        // equality shows the item survives the round trip.
        val parcel = Parcel.obtain().apply { writeParcelable(item, 0); setDataPosition(0) }
        assertEquals(item, parcel.readParcelable<TWXContentItem>(javaClass.classLoader))
    }

    @Test
    fun aFailedTaskIsReportedToTheListeningContext() {
        var error: Exception? = null
        // The context passed to executeTask is itself the RoomExceptionListener, which is how the
        // error gets back to it.
        val listening = object : ContextWrapper(app), RoomExceptionListener {
            override fun onDatabaseError(e: Exception?) { error = e }
        }
        // A server item without its article URL breaks a NOT NULL column.
        val item = TWXGsonKit.getGson().fromJson("""{"id":"x","projectId":"p1","articleUrl":null}""", TWXContentItem::class.java)
        // The insert throws inside the task, and the exception is handed to onDatabaseError.
        TWXDatabaseHelper.executeTask(listening, object : RoomExecutor {
            override fun execute(database: TWXDatabase?) = database!!.itemDao().insert(item)
        })
        waitFor("the error") { error != null }
        assertNotNull(error)
        // The failed insert leaves no row x behind.
        assertNull(query { it.itemDao().getById("x") })
    }

    @Test
    fun olderDatabasesAreBroughtToTheCurrentSchema() {
        // This is the same file path the app's database uses.
        val path = TWXDatabaseHelper.getDatabasePath(app)
        for (version in listOf(24, 12, 5)) {
            // The helper's database is closed first so that the next query opens the replaced
            // file.
            TWXDatabaseHelper.closeDatabase()
            SQLiteDatabase.deleteDatabase(File(path))
            // The old file has bare projects and content_items tables and one project row.
            SQLiteDatabase.openOrCreateDatabase(path, null).use { old ->
                old.execSQL("CREATE TABLE projects (id TEXT NOT NULL PRIMARY KEY, title TEXT)")
                old.execSQL("CREATE TABLE content_items (id TEXT NOT NULL PRIMARY KEY, name TEXT)")
                old.execSQL("INSERT INTO projects VALUES ('old', 'Old')")
                // Setting the user version makes the file look like that schema version to Room.
                old.version = version
            }
            query { db ->
                db.projectsDao().insert(TWXProject().apply { id = "p$version"; entitlementToken = "t" })
                assertEquals("t", db.projectsDao().getProjectById("p$version")!!.entitlementToken)
                // For each of the three versions, the project row written in the old file is gone
                // after the upgrade.
                assertNull(db.projectsDao().getProjectById("old"))
                val sqlite = db.openHelper.writableDatabase
                // The file ends at version 25 whatever version it started at.
                assertEquals(25, sqlite.version)
                sqlite.query("PRAGMA table_info(content_items)").use { c ->
                    val columns = generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
                    assertTrue(columns.containsAll(listOf("text_library", "last_visit", "is_packaged")))
                }
            }
        }
    }
}
