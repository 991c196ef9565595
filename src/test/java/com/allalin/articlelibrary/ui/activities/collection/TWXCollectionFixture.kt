/*
 * Builds a small publication in Room for the collection screens' tests. The project, collection
 * and item factories all share project "p", collection style "cs" and item style "is". seed writes
 * the project, one collection style, one item style and then the given collections and items,
 * inside one query call. intent packs a project and a collection as extras for an activity under
 * test.
 */
package com.allalin.articlelibrary.ui.activities.collection

import android.app.Activity
import android.content.Intent
import com.allalin.articlelibrary.TWXTestState.Companion.app
import com.allalin.articlelibrary.TWXTestState.Companion.query
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import java.util.Date

// A small publication in Room for the collection screens' tests.
val testProject get() = TWXProject().apply {
    // A getter, so each access builds a new project; its next full reload is an hour (3,600,000
    // ms) ahead.
    id = "p"; searchCollectionStyleId = "cs"; searchCellStyleId = "is"
    nextFullReload = Date(System.currentTimeMillis() + 3_600_000)
}

/**
 * Only the id "root" marks the root; a paid collection gets the paid product identifier, a free
 * one none.
 */
fun collection(id: String, free: Boolean = true) = TWXCollection().apply {
    this.id = id; projectId = "p"; title = "Title $id"; collectionStyleId = "cs"; openCollectionAs = "browse"
    this.free = free; isRoot = id == "root"; productIdentifier = if (free) null else "reader.collection.paid"
}

/**
 * Every item is free and titled "Item <id>"; style defaults to "is", and null leaves it unstyled.
 */
fun item(id: String, collectionId: String, type: String, order: Int, style: String? = "is") = TWXContentItem().apply {
    this.id = id; projectId = "p"; this.collectionId = collectionId; contentType = type; orderPosition = order
    itemStyleId = style; free = true; textLibrary = hashMapOf("title" to "Item $id"); imageLibrary = hashMapOf()
}

/**
 * Styles go in before the collections and items that name them.
 */
fun seed(collections: List<TWXCollection>, items: List<TWXContentItem>, project: TWXProject = testProject) = query { db ->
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
}

/**
 * The collection may be null, which leaves the extra null.
 */
fun intent(cls: Class<out Activity>, collection: TWXCollection?, project: TWXProject = testProject) = Intent(app, cls)
    .putExtra("project", project).putExtra("collection", collection)
