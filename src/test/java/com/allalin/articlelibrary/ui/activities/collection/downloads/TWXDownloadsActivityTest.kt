/*
 * Tests TWXDownloadsActivity with three seeded collections, of which only "kept" is marked offline
 * and holds an item with stored content. The list shows just that collection, by title. A click
 * opens it in TWXBrowseCollectionActivity. A long click followed by the positive button of the
 * confirm dialog removes the offline copy, which leaves the list empty.
 */
package com.allalin.articlelibrary.ui.activities.collection.downloads

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.ListView
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.ui.activities.collection.*
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class TWXDownloadsActivityTest : TWXTestState() {

    @Test
    fun downloadsListOfflineCollectionsOpensThemAndRemovesACopy() {
        val offline = collection("kept").apply { offline = true }
        seed(listOf(collection("root"), offline, collection("online")),
            listOf(item("k1", "kept", "article", 1).apply { hasContent = true; contentSize = 2048 }))
        // The intent carries no collection (null), because the screen lists offline collections
        // across the project.
        val activity = Robolectric.buildActivity(TWXDownloadsActivity::class.java, intent(TWXDownloadsActivity::class.java, null)).setup().get()
        val list = activity.window.decorView.all<ListView>().first()
        waitFor("the list") { list.adapter.count == 1 }
        // The adapter's item at position 0 is a plain string, the collection's title.
        assertEquals("Title kept", list.adapter.getItem(0))

        list.performItemClick(null, 0, 0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(TWXBrowseCollectionActivity::class.java.name, opened.component!!.className)

        // The long press only asks for confirmation; nothing is removed until the dialog's
        // positive button is clicked.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        waitFor("the removal question") { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the emptied list") { list.adapter.count == 0 }
    }
}
