/*
 * Robolectric tests of TWXBrowseCollectionActivity. Each test builds the screen from rows seeded
 * into Room or from TWXStandInServer's publication. It then drives the screen through cell clicks,
 * a simulated pull-to-refresh, pause and resume, and menu items. It checks the cells' texts, the
 * adapter's change notifications, and which activity each action starts. The private helpers find
 * the first RecyclerView or SwipeRefreshLayout in the window, gather the visible non-button texts,
 * and read the class of the next started activity. pull reaches the widget's private listener,
 * because Robolectric performs no real drag.
 */
package com.allalin.articlelibrary.ui.activities.collection.browse

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.collection.*
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.error.TWXErrorActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import com.allalin.articlelibrary.ui.activities.pdf.TWXPDFDownloadProgressActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class TWXBrowseCollectionActivityTest : TWXTestState() {

    /**
     * Builds the browse activity for collection c inside project p (testProject by default) and
     * runs it through setup. It returns the controller rather than the activity, so a test can
     * pause and resume the screen later.
     */
    private fun show(c: TWXCollection, p: TWXProject = testProject) =
        Robolectric.buildActivity(TWXBrowseCollectionActivity::class.java, intent(TWXBrowseCollectionActivity::class.java, c, p)).setup()

    /**
     * The first RecyclerView anywhere in the window's view tree; the tests rely on the cell list
     * being that first one.
     */
    private fun recycler(activity: TWXBrowseCollectionActivity) = activity.window.decorView.all<RecyclerView>().first()

    /**
     * Texts a reader would see in view: shown, non-empty TextViews. Buttons are left out because
     * they are TextViews too, and their labels would otherwise enter the compared lists.
     */
    private fun texts(view: View) = view.all<TextView>().filter { it.isShown && it !is Button && it.text.isNotEmpty() }.map { it.text.toString() }

    /**
     * Class name of the activity that next(activity) reports as started; the !! fails the test
     * when that intent names no component.
     */
    private fun started(activity: TWXBrowseCollectionActivity) = next(activity).component!!.className

    /** What the widget does at the end of a pull: show the spinner and tell its listener. */
    private fun pull(view: SwipeRefreshLayout) {
        // Set before the listener runs, as the widget does, so the screen sees a refresh in
        // progress; the tests expect the screen itself to clear it once the reload ends.
        view.isRefreshing = true
        // mListener is private in SwipeRefreshLayout, so reflection is the only way to reach it;
        // getDeclaredField throws NoSuchFieldException if the library has no field of that name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(view) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun browseShowsTheServersPublicationOpensItemsByTypeAndRefreshes() {
        // Started before the launcher so that the launcher's project load reaches it;
        // server.requests records each path asked for, and the refresh checks count on it.
        val server = TWXStandInServer.start()
        // TWXProjectActivity's setup loads the project and leads to the browse screen, which open
        // then hands back.
        val launcher = Robolectric.buildActivity(TWXProjectActivity::class.java).setup().get()
        val browse = open<TWXBrowseCollectionActivity>(launcher)
        val recycler = recycler(browse)
        // Cells and covers arrive asynchronously. Six laid-out children and a drawable in the
        // first cell's ImageView are needed before the view holders below can be read.
        waitFor("the cells with covers") { recycler.childCount >= 6 && recycler.getChildAt(0).all<ImageView>().any { it.drawable != null } }
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, which
        // is why at least six children are required first.
        val cells = (0..5).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Welcome to the Sample Reader", "A web article from a template"), texts(cells[0]))
        // Each click is followed at once by reading its started activity. The result holds one
        // class name per clicked cell (0, 3, 4, 5), in click order.
        val opened = listOf(0, 3, 4, 5).map { cells[it].performClick(); started(browse) }
        assertEquals(listOf(TWXDetailCollectionActivity::class.java.name, TWXPDFDownloadProgressActivity::class.java.name,
            TWXWebBrowserViewController::class.java.name, TWXDetailCollectionActivity::class.java.name), opened)

        // Project loads seen so far; the refresh counts as finished only once a further
        // application request has reached the server.
        val asked = server.requests.count { it == "application" }
        val swipe = browse.window.decorView.all<SwipeRefreshLayout>().first()
        pull(swipe)
        // pull set the flag itself; this checks that the screen did not clear it synchronously,
        // before its request had finished.
        assertTrue(swipe.isRefreshing)
        // All three must hold: a new load was asked for, the spinner was turned off, and the six
        // cells are back.
        waitFor("the refresh") { server.requests.count { it == "application" } > asked && !swipe.isRefreshing && recycler.childCount >= 6 }
        // With no projects left on the server, the next refresh cannot load; the screen is
        // expected to start TWXErrorActivity and finish itself.
        server.projects.clear()
        pull(swipe)
        assertEquals(TWXErrorActivity::class.java.name, started(browse))
        assertTrue(browse.isFinishing)
    }

    @Test
    fun cellsTakeTheirItemsViewTypeAndOnlyChangedItemsAreRedrawn() {
        val root = collection("root")
        // Two article items and one webviewer item, all in root.
        seed(listOf(root), listOf(item("a1", "root", "article", 1), item("a2", "root", "article", 2), item("w1", "root", "webviewer", 3)))
        val controller = show(root)
        val recycler = recycler(controller.get())
        waitFor("the cells") { recycler.childCount == 3 }
        val adapter = recycler.adapter!!
        // The adapter's view type follows each item's type: the two articles share one value and
        // the webviewer item gets another.
        assertEquals(listOf(4, 4, 5), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        val changes = ArrayList<String>()
        // Registered only after the first load, so only the reload's notifications are recorded. A
        // notifyDataSetChanged would call neither overridden method, so the list also shows that
        // item-level updates were used.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // RecyclerView always calls this three-argument form, passing a null payload when none
            // is given, so it catches every change notice.
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { changes.add("changed $start") }
            override fun onItemRangeRemoved(start: Int, count: Int) { changes.add("removed $start") }
        })
        // a2 is rewritten with a new title and w1 is deleted straight in Room, without going
        // through the adapter.
        query { db ->
            db.itemDao().insert(item("a2", "root", "article", 2).apply { textLibrary = hashMapOf("title" to "Item a2 again") })
            db.itemDao().delete("w1")
        }
        // The test relies on resume to reload the items. The expected diff is the removal of
        // position 2 (w1) reported before the change of position 1 (a2).
        controller.pause().resume()
        waitFor("the reload") { recycler.childCount == 2 }
        assertEquals(listOf("removed 2", "changed 1"), changes)
        assertEquals(listOf("Item a2 again"), texts(recycler.findViewHolderForAdapterPosition(1)!!.itemView))
        // A refresh while no server answers alerts and keeps the cells.
        pull(controller.get().window.decorView.all<SwipeRefreshLayout>().first())
        // This test starts no server, so a refresh cannot load and an AlertDialog is expected
        // instead of the error screen.
        waitFor("the error alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The failed refresh leaves both cells in place.
        assertEquals(2, recycler.childCount)
        // An item whose style is gone leaves the list, reported as removed.
        changes.clear()
        query { db -> db.itemDao().insert(item("a2", "root", "article", 2, style = "gone")) }
        controller.pause().resume()
        // Checks the adapter's count rather than laid-out children, since the adapter holds the
        // list the diff was computed on.
        waitFor("the reload") { adapter.itemCount == 1 }
        quiet()
        // Only position 1 is reported as removed, so a1 at position 0 was neither changed nor
        // redrawn.
        assertEquals(listOf("removed 1"), changes)
        assertEquals(1, recycler.childCount)
    }

    @Test
    fun aLinkToACollectionThatIsGoneShowsTheMissingCollectionAlert() {
        // A collection-link item whose target id matches no collection seeded in Room.
        val link = item("l1", "root", "collection-link", 1).apply { targetCollectionId = "gone" }
        seed(listOf(collection("root")), listOf(link))
        // The click handler is called directly with the item, so no cell has to be laid out first.
        show(collection("root")).get().onContentItemClicked(link)
        val dialog = await("the alert") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        // The alert shows this fixed text when the link's target collection cannot be found.
        assertEquals("COLLECTION OR PROJECT EQUALS NULL", shadowOf(dialog).message)
    }

    @Test
    fun paidCollectionOpensThePaywallOnceAndHidesItsItemsUntilBought() {
        // free = false makes the collection require a purchase until one is registered.
        val paid = collection("paid", free = false)
        seed(listOf(paid), listOf(item("b1", "paid", "article", 1)))
        val controller = show(paid)
        val activity = controller.get()
        // The paywall is expected to start with no user action, as soon as the screen has loaded.
        waitFor("the paywall") { shadowOf(activity).peekNextStartedActivity() != null }
        val paywall = shadowOf(activity).nextStartedActivity
        assertEquals(TWXDialogActivity::class.java.name, paywall.component!!.className)
        // The dialog is asked to open on a given fragment id sent as an int extra; the default of
        // -1 makes a missing extra fail.
        assertEquals(4, paywall.getIntExtra("ARG_START_FRAGMENT_ID", -1))
        // After pause and resume the paywall must not be started a second time, and the list stays
        // hidden and empty.
        controller.pause().resume()
        waitFor("the reload") { recycler(activity).visibility != View.VISIBLE }
        assertNull(shadowOf(activity).nextStartedActivity)
        // A null adapter counts as zero items.
        assertEquals(0, recycler(activity).adapter?.itemCount ?: 0)

        // Registering the collection's product id in preferences lets a fresh screen for the same
        // collection show its item without the paywall.
        TWXPreferences.registerPurchase("reader.collection.paid", app)
        val bought = show(paid).get()
        waitFor("the bought cells") { recycler(bought).childCount == 1 }
        assertNull(shadowOf(bought).nextStartedActivity)
    }

    @Test
    fun menusOpenTheHamburgerDrawerSearchAndTheReloadScreen() {
        // apply changes testProject itself, so withMenu is that same object with the hamburger
        // menu turned on and a width set.
        val withMenu = testProject.apply { useHamburgerMenu = true; hamburgerMenuWidth = 200f }
        val root = collection("root")
        seed(listOf(root), listOf(item("a1", "root", "article", 1)), withMenu)
        // Creates the parent folders, then an empty file at the path TWXDatabaseHelper gives for
        // this project's search database.
        TWXDatabaseHelper.getSearchDBPath(app, withMenu.id).apply { parentFile!!.mkdirs(); writeText("") }
        val activity = show(root, withMenu).get()
        waitFor("the cells") { recycler(activity).childCount == 1 }
        // The options menu item with id 6 opens the drawer, as the check that follows confirms.
        shadowOf(activity).clickMenuItem(6)
        val drawer = activity.window.decorView.all<androidx.drawerlayout.widget.DrawerLayout>().first()
        // Robolectric draws no frames: the drawer's slide is stepped as a frame would.
        waitFor("the menu with the root's items") { drawer.computeScroll(); drawer.isDrawerOpen(android.view.Gravity.END) && texts(drawer.getChildAt(1)).contains("Item a1") }
        // The drawer's second child is its panel. Its Reload button starts TWXDownloadingActivity,
        // and the search item (id 7) starts TWXSearchActivity.
        drawer.getChildAt(1).all<Button>().first { it.text == "Reload" }.performClick()
        assertEquals(TWXDownloadingActivity::class.java.name, started(activity))
        shadowOf(activity).clickMenuItem(7)
        assertEquals(TWXSearchActivity::class.java.name, started(activity))
    }
}
