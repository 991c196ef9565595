package com.allalin.articlelibrary.ui.activities.collection

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import kotlin.concurrent.thread

// A small publication in Room for the collection screens' tests, and ways to wait for and find views.
val context get() = RuntimeEnvironment.getApplication()

val testProject get() = TWXProject().apply {
    id = "p"; searchCollectionStyleId = "cs"; searchCellStyleId = "is"
    nextFullReload = Date(System.currentTimeMillis() + 3_600_000)
}

fun collection(id: String, free: Boolean = true) = TWXCollection().apply {
    this.id = id; projectId = "p"; title = "Title $id"; collectionStyleId = "cs"; openCollectionAs = "browse"
    this.free = free; isRoot = id == "root"; productIdentifier = if (free) null else "reader.collection.paid"
}

fun item(id: String, collectionId: String, type: String, order: Int, style: String? = "is") = TWXContentItem().apply {
    this.id = id; projectId = "p"; this.collectionId = collectionId; contentType = type; orderPosition = order
    itemStyleId = style; free = true; textLibrary = hashMapOf("title" to "Item $id"); imageLibrary = hashMapOf()
}

fun seed(collections: List<TWXCollection>, items: List<TWXContentItem>, project: TWXProject = testProject) {
    TWXDatabaseHelper.closeDatabase()
    thread {
        val db = TWXDatabaseHelper.getDatabase(context)!!
        db.clearAllTables()
        db.projectsDao().insert(project)
        db.collectionStyleDao().insert(TWXCollectionStyle().apply {
            id = "cs"; projectId = "p"; numberOfColumns = 2; spacingVertical = 10.0; backgroundColor = "#FFEEDD"
        })
        db.itemStyleDao().insert(TWXItemStyle().apply {
            id = "is"; projectId = "p"; width = 300.0; height = 200.0; backgroundColor = "#336699"
            textLayers = listOf(TWXTextLayer("title", 10.0, 150.0, 280.0, 40.0))
        })
        collections.forEach { db.collectionsDao().insert(it) }
        items.forEach { db.itemDao().insert(it) }
    }.join()
}

fun intent(cls: Class<out Activity>, collection: TWXCollection?, project: TWXProject = testProject) = Intent(context, cls)
    .putExtra("project", project).putExtra("collection", collection)

/** Runs the main looper (and its delayed posts) until [done] holds, while background queries finish. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

inline fun <reified T : View> View.all(): List<T> = views(this).filterIsInstance<T>()

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
