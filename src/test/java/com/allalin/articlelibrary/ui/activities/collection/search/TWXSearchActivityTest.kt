/*
 * Tests TWXSearchActivity over a two-item collection whose search index is written before each
 * test. The first query reaches the screen through the searchQuery extra; later queries are typed
 * into its EditText. The checks cover a single match shown by its title and opened in
 * TWXDetailCollectionActivity, a one-letter query that hides the list, and a query with no match
 * that shows "Nothing found". With the index file deleted and no active network, the screen shows
 * "No network connection".
 */
package com.allalin.articlelibrary.ui.activities.collection.search

import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.writeSearchIndex
import com.allalin.articlelibrary.ui.activities.collection.*
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TWXSearchActivityTest : TWXTestState() {

    @Before
    fun setUp() {
        seed(listOf(collection("root")), listOf(item("a1", "root", "article", 1), item("a2", "root", "article", 2)))
        // Indexed text per item id. Only a2's text holds a word beginning with "lighthouse", and
        // only a1's holds "Alps".
        writeSearchIndex(testProject.id, "a1" to "Mountain railways of the Alps", "a2" to "Harbours and lighthouses")
    }

    /**
     * Each call builds a new screen with the query as an extra, so the screen starts searching
     * without any typing.
     */
    private fun open(query: String) = Robolectric.buildActivity(
        TWXSearchActivity::class.java, intent(TWXSearchActivity::class.java, null).putExtra("searchQuery", query)
    ).setup().get()

    /**
     * EditTexts are left out so that the typed query never counts as a shown result.
     */
    private fun texts(view: View) = view.all<TextView>().filter { it.isShown && it !is EditText && it.text.isNotEmpty() }.map { it.text.toString() }

    @Test
    fun searchListsTheArticleWithTheWordAndATapOpensIt() {
        val activity = open("lighthouse")
        val recycler = activity.window.decorView.all<RecyclerView>().first()
        waitFor("the result") { recycler.isShown && recycler.childCount == 1 }
        // The cell shows the item's title, not the indexed text that matched.
        assertEquals(listOf("Item a2"), texts(recycler))
        recycler.getChildAt(0).performClick()
        waitFor("the article") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(TWXDetailCollectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun shortQueriesListNothingAndErrorsAreShown() {
        val activity = open("alps")
        val recycler = activity.window.decorView.all<RecyclerView>().first()
        waitFor("the result") { recycler.isShown && recycler.childCount == 1 }
        // A one-letter query hides the list rather than keeping the earlier match on screen.
        activity.window.decorView.all<EditText>().first().setText("a")
        waitFor("no result") { !recycler.isShown }
        activity.window.decorView.all<EditText>().first().setText("desert")
        waitFor("nothing found") { texts(activity.window.decorView).contains("Nothing found") }
        assertEquals(false, recycler.isShown)

        // With the index file gone and no active network, the screen can neither read nor fetch an
        // index and reports the missing connection.
        TWXDatabaseHelper.getSearchDBPath(app, testProject.id).delete()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = open("alps")
        waitFor("the network error") { texts(offline.window.decorView).contains("No network connection") }
    }
}
