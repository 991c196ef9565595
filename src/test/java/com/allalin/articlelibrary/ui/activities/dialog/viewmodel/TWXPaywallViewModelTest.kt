/*
 * Drives the paywall dialog end to end under Robolectric. paywall() clears every table, inserts
 * one collection and the given subscription durations, opens the dialog through TWXNavigator from
 * a plain host activity, and waits until the store's answer fills at least one option list. The
 * first test checks how options split into available and not-in-store rows and which headers show.
 * The second taps rows to buy, then checks the activity result, the database and the purchase
 * posts on the server. It also calls onPurchasesUpdated directly to reach its error branches.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.dialog.paywallRows
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class TWXPaywallViewModelTest : TWXTestState() {
    private val project = TWXProject().apply { id = "p" }
    /**
     * Gives each duration SKU the title its stored row carries; that title begins the row text, as
     * in "Monthly €4.99".
     */
    private val durations = mapOf("reader.subscription.monthly" to "Monthly", "reader.subscription.yearly" to "Yearly", "reader.subscription.weekly" to "Weekly")

    /**
     * A null product makes the collection free; any product identifier makes it paid, so it can
     * appear among the buy rows.
     */
    private fun collection(id: String, product: String?) = TWXCollection().apply {
        this.id = id; projectId = "p"; title = "Title $id"; free = product == null; productIdentifier = product
    }

    /** The paywall of [collection] as TWXNavigator opens it, once the store has answered, with the durations [skus]. */
    private fun paywall(collection: TWXCollection, vararg skus: String): TWXDialogActivity {
        query { db ->
            db.clearAllTables()
            db.collectionsDao().insert(collection)
            // Only the SKUs passed in become durations, so each test decides which subscription
            // rows the dialog can list.
            skus.forEach { sku -> db.durationDao().insert(TWXDuration().apply { projectId = "p"; productIdentifier = sku; title = durations[sku] }) }
        }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Navigation only records the started Intent on the host's shadow; the dialog is then
        // built from that Intent, so it gets the extras the app passes.
        TWXNavigator.navigateToPayWall(0, project, collection, null, false, host)
        val dialog = Robolectric.buildActivity(TWXDialogActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val layouts = listOf(R.id.paywall_subscribe_items, R.id.paywall_subscribe_missing_items, R.id.paywall_buy_items, R.id.paywall_buy_missing_items)
        // The options arrive asynchronously. The wait ends once any of the four lists has a child,
        // so a dialog whose options are all missing still returns.
        waitFor("the options") { layouts.sumOf { dialog.findViewById<LinearLayout>(it).childCount } > 0 }
        return dialog
    }

    private fun rows(dialog: Activity, id: Int) = paywallRows(dialog.findViewById(id))

    private fun shown(dialog: Activity, id: Int) = dialog.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun optionTypesFollowTheStoreAndEachKindKeepsItsHeader() {
        // A free collection has nothing to buy, so only the subscription rows, their header and
        // restore show, and the buy header stays hidden.
        val subscriptionsOnly = paywall(collection("free", null), "reader.subscription.monthly", "reader.subscription.yearly")
        assertEquals(listOf("Monthly €4.99", "Yearly €49.99"), rows(subscriptionsOnly, R.id.paywall_subscribe_items))
        assertTrue(shown(subscriptionsOnly, R.id.paywall_subscribe_header))
        assertTrue(shown(subscriptionsOnly, R.id.paywall_restore))
        assertFalse(shown(subscriptionsOnly, R.id.paywall_buy_header))

        val missing = collection("gone", "reader.collection.gone")
        // The weekly duration is stored but lands in the missing list with the not-in-store
        // suffix, while monthly stays purchasable; both headers then show.
        val notInStore = paywall(missing, "reader.subscription.weekly", "reader.subscription.monthly")
        val none = notInStore.getString(R.string.paywall_not_in_store)
        assertEquals(listOf("Title gone $none"), rows(notInStore, R.id.paywall_buy_missing_items))
        assertEquals(listOf("Weekly $none"), rows(notInStore, R.id.paywall_subscribe_missing_items))
        assertEquals(listOf("Monthly €4.99"), rows(notInStore, R.id.paywall_subscribe_items))
        assertTrue(shown(notInStore, R.id.paywall_buy_header) && shown(notInStore, R.id.paywall_subscribe_header))
        // Tapping a missing row shows the unavailable-item error in an alert and buys nothing, so
        // isPurchased stays false.
        notInStore.findViewById<LinearLayout>(R.id.paywall_buy_missing_items).getChildAt(0).performClick()
        val alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals(notInStore.getString(R.string.purchase_error, notInStore.getString(R.string.purchase_error_item_unavailable)), alert.message)
        assertFalse(missing.isPurchased(app))
    }

    @Test
    fun purchaseUpdatedBranches() {
        // Started before any tap so that the purchase posts made after buying can be read back
        // from it.
        val server = TWXStandInServer.start()
        // Each purchase is recorded before its row is tapped; the tap then finishes the dialog,
        // which the wait below watches for.
        recordPurchase("reader.subscription.monthly")
        val subscribed = paywall(collection("sub", "reader.collection.paid"), "reader.subscription.monthly")
        subscribed.findViewById<LinearLayout>(R.id.paywall_subscribe_items).getChildAt(0).performClick()
        waitFor("the subscription") { subscribed.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(subscribed).resultCode)
        // The extra is read with a default of 0, so a result without it fails against the expected
        // 1.
        assertEquals(1, shadowOf(subscribed).resultIntent.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 0))
        // After the subscription, the paid collection is stored as free.
        assertEquals(true, query { it.collectionsDao().getById("sub") }!!.free)
        assertTrue(server.posts("purchase").single().form["purchases"]!!.contains("\"reader.subscription.monthly\""))

        recordPurchase("reader.collection.paid")
        val paid = collection("paid", "reader.collection.paid")
        assertFalse(paid.isPurchased(app))
        // No SKUs are given, so the collection's own product is the only option, as the first buy
        // row.
        val bought = paywall(paid)
        bought.findViewById<LinearLayout>(R.id.paywall_buy_items).getChildAt(0).performClick()
        waitFor("the purchase") { bought.isFinishing }
        assertTrue(paid.isPurchased(app))
        assertTrue(server.posts("purchase").last().form["purchases"]!!.contains("\"reader.collection.paid\""))

        // Built directly rather than through the dialog, so onPurchasesUpdated can be called with
        // chosen response codes.
        val vm = TWXPaywallViewModel(project, paid, null, 0, true, bought, null, bought)
        val option = TWXNewPurchaseOption.optionWithCollection("t", "reader.collection.paid", "paid", null, null).apply { type = 1 }
        vm.onPurchasesUpdated(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, null, option)
        assertEquals(bought.getString(R.string.purchase_error, bought.getString(R.string.purchase_error_service_unavailable)), vm.purchaseError.get())
        // A user cancel clears the previous error instead of setting one.
        vm.onPurchasesUpdated(BillingClient.BillingResponseCode.USER_CANCELED, null, option)
        assertNull(vm.purchaseError.get())
        // An unlisted code such as 99 gets the generic error, formatted with the code itself.
        vm.onPurchasesUpdated(99, null, option)
        assertEquals(bought.getString(R.string.purchase_error, 99), vm.purchaseError.get())
        // The direct calls post nothing: the count stays at the two from the tapped rows.
        assertEquals(2, server.posts("purchase").size)
    }
}
