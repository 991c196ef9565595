package com.allalin.articlelibrary.ui.activities.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PAID_COLLECTION
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PROJECT_ID
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXSampleFixture
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The dialog screens on the sample publication of the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TWXDialogActivityTest : TWXTestState() {
    /**
     * Started while the test instance is built, before up() and before any project load.
     */
    private val server = TWXStandInServer.start()
    private lateinit var host: Activity

    @Before
    fun up() {
        // A bare Activity acts as the context that starts screens and dialogs, so the test can
        // read what it started.
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** The sample publication, loaded into Room by the app's own project load. */
    private fun loadSample(): TWXProject {
        // -1 is the code that application() reports for a failed call, so this fails on any failed
        // sample load.
        assertNotEquals("the sample's load failed", -1, TWXSampleFixture.application(false, host))
        return query { it.projectsDao().getProjectById(PROJECT_ID)!! }
    }

    private fun dialog(intent: Intent) = Robolectric.buildActivity(TWXDialogActivity::class.java, parcelled(intent)).setup().get()

    /** The entitlement token that [screen]'s Reload sends with its project load. */
    private fun reloadToken(screen: TWXBaseCollectionActivity): String? {
        // Counting loads first lets the wait tell the Reload's request apart from earlier ones.
        val loads = server.requests.count { it == "application" }
        screen.forceFullReloadWithHUD()
        open<TWXDownloadingActivity>(screen)
        waitFor("the reload") { server.requests.count { it == "application" } > loads }
        // requests and queries are indexed alike, so the index of the last application request
        // picks out that request's query parameters.
        return server.queries[server.requests.lastIndexOf("application")]["entitlement_token"]
    }

    private fun latestAlert() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @Test
    fun paidCollectionShowsThePaywallRefusesThePurchaseRestoresNothingAndStaysClosedUntilSubscribed() {
        val project = loadSample()
        val link = query { it.itemDao().getById("item-link-paid")!! }
        val root = query { it.collectionsDao().getById(TWXStandInServer.ROOT_COLLECTION)!! }
        TWXNavigator.navigateToContentItem(link, root, project, 0, host)
        TWXBaseCollectionActivity.isOnDemand = true // as a long press on the link's cell sets it
        // The paid collection is not bought, so the detail screen is expected to start the paywall
        // for a result straight away.
        val detail = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, next()).setup().get()
        val paywall = shadowOf(detail).nextStartedActivityForResult
        // The request code the detail screen uses for the paywall; receiveResult answers it with
        // the same intent later.
        assertEquals(7, paywall.requestCode)
        val dialog = dialog(paywall.intent)
        val buy = dialog.findViewById<LinearLayout>(R.id.paywall_buy_items)
        waitFor("the options") { buy.childCount > 0 }
        // Each row reads "title price" through paywallRows: one product to buy, and two
        // subscriptions in their own layout.
        assertEquals(listOf("Premium stories €2.99"), paywallRows(buy))
        assertEquals(listOf("One month €4.99", "One year €49.99"), paywallRows(dialog.findViewById(R.id.paywall_subscribe_items)))

        // The purchase ends in the billing-unavailable error, shown inside the dialog, which stays
        // open.
        buy.getChildAt(0).performClick()
        val error = dialog.findViewById<TextView>(R.id.paywall_error)
        waitFor("the store's answer") { error.visibility == View.VISIBLE }
        assertEquals(dialog.getString(R.string.purchase_error, dialog.getString(R.string.purchase_error_billing_unavailable)), error.text)
        assertFalse(dialog.isFinishing)

        dialog.findViewById<View>(R.id.paywall_restore).performClick()
        waitFor("the restore answer") { latestAlert() != null }
        assertEquals(dialog.getString(R.string.no_previous_purchases), shadowOf(latestAlert()).message)
        // Neither the purchase nor the restore posted a purchase to the server.
        assertTrue(server.posts("purchase").isEmpty())

        dialog.onBackPressed()
        assertTrue(dialog.isFinishing)
        // Whatever result the dialog set when closed by back is handed to the detail screen as the
        // answer to its request.
        shadowOf(detail).receiveResult(paywall.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        waitFor("the paid collection to stay closed") { detail.isFinishing }
        assertFalse(query { it.collectionsDao().getById(PAID_COLLECTION)!! }.isPurchased(app))
        // Closing the paywall without a purchase must clear the isOnDemand flag set above.
        assertFalse("a free collection opened next must not download", TWXBaseCollectionActivity.isOnDemand)

        // A subscription the store already holds: the paywall records it and the collection opens.
        recordPurchase("reader.subscription.monthly")
        TWXNavigator.navigateToContentItem(link, root, project, 0, host)
        val opened = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, next()).setup().get()
        val again = shadowOf(opened).nextStartedActivityForResult
        val subscribe = dialog(again.intent)
        val rows = subscribe.findViewById<LinearLayout>(R.id.paywall_subscribe_items)
        waitFor("the options") { rows.childCount > 0 }
        rows.getChildAt(0).performClick()
        waitFor("the subscription") { subscribe.isFinishing }
        shadowOf(opened).receiveResult(again.intent, shadowOf(subscribe).resultCode, shadowOf(subscribe).resultIntent)
        // Given the subscription result, the detail screen fills its pager instead of finishing.
        waitFor("the collection's first item") { opened.itemsPager?.adapter?.count ?: 0 > 0 }
        assertFalse(opened.isFinishing)
    }

    @Test
    fun signInStoresTheTokenSentOnTheNextLoadAndThePaywallSignsOut() {
        val project = loadSample()
        val paid = query { it.collectionsDao().getById(PAID_COLLECTION)!! }
        // Opens root in a browse screen started from host; that screen later starts the paywall,
        // so it can receive the dialog's results.
        TWXNavigator.navigateToViewControllerForCollection(query { it.collectionsDao().getById(TWXStandInServer.ROOT_COLLECTION)!! }, null, project, host, false, 0)
        val browse = open<TWXBrowseCollectionActivity>(host)
        quiet()
        // Started from browse, so the intent read next is the one whose result browse gets.
        TWXNavigator.navigateToPayWall(0, browse.project, paid, null, false, browse)
        val paywall = next()
        val dialog = dialog(paywall)
        val entitlements = dialog.findViewById<TextView>(R.id.paywall_entitlements)
        // With no stored token, the entitlements link offers to sign in.
        assertEquals("Sign in", entitlements.text)
        entitlements.performClick()
        // Idling the main looper lets the click's change of view finish before the sign-in fields
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val error = dialog.findViewById<TextView>(R.id.entitlements_error)
        val signIn = dialog.findViewById<View>(R.id.entitlements_sign_in)
        dialog.findViewById<EditText>(R.id.entitlements_password).setText("secret")
        // Only the password is filled in. The sign-in shows the empty-field message, the last
        // logged request body must not contain the password, and no token is stored.
        signIn.performClick()
        waitFor("the sign-in error") { error.visibility == View.VISIBLE }
        assertEquals("Please enter your user name and password.", error.text)
        assertFalse("secret" in ShadowLog.getLogs().last { "REQUEST BODY" in it.msg }.msg)
        assertNull(query { it.projectsDao().getProjectById(PROJECT_ID)!! }.entitlementToken)

        dialog.findViewById<EditText>(R.id.entitlements_username).setText("reader")
        signIn.performClick()
        waitFor("the sign-in") { dialog.isFinishing }
        val signedIn = query { it.projectsDao().getProjectById(PROJECT_ID)!! }
        // A sign-in as reader yields token-reader, which is stored on the project row in Room.
        assertEquals("token-reader", signedIn.entitlementToken)
        // The collection screen that opened the dialog sends the new token from then on.
        shadowOf(browse).receiveResult(paywall, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        quiet()
        // After receiving the sign-in result, browse sends the new token with its next Reload.
        assertEquals("token-reader", reloadToken(browse))

        val loads = server.requests.count { it == "application" }
        // A launcher started with shouldReload loads the project as well; its request must carry
        // the stored token too.
        Robolectric.buildActivity(TWXProjectActivity::class.java, Intent(app, TWXProjectActivity::class.java).putExtra("shouldReload", true)).setup()
        waitFor("the next project load") { server.requests.count { it == "application" } > loads }
        assertEquals("token-reader", server.queries[server.requests.lastIndexOf("application")]["entitlement_token"])
        next()

        TWXNavigator.navigateToPayWall(0, browse.project, paid, null, false, browse)
        val again = dialog(next())
        val signOut = again.findViewById<TextView>(R.id.paywall_entitlements)
        // With a token stored, the same link now reads "Sign out".
        assertEquals("Sign out", signOut.text)
        signOut.performClick()
        waitFor("the sign-out") { again.isFinishing }
        // Signing out finishes the dialog with a message extra in its result and clears the token
        // in Room.
        assertEquals(5, shadowOf(again).resultIntent.getIntExtra(TWXActivityKit.EXTRA_MESSAGE, 0))
        assertNull(query { it.projectsDao().getProjectById(PROJECT_ID)!! }.entitlementToken)
        shadowOf(browse).receiveResult(paywall, shadowOf(again).resultCode, shadowOf(again).resultIntent)
        quiet()
        // After sign-out, the Reload still sends entitlement_token, but as an empty string.
        assertEquals("", reloadToken(browse))
    }

    @Test
    fun settingsTurnAnalyticsOffAndAProblemReportReachesTheServer() {
        // A project built only in memory; the report form takes the support address and app_key
        // from it.
        val project = TWXProject().apply { id = PROJECT_ID; supportEmail = "support@example.org" }
        TWXNavigator.navigateToSettingsForProject(project, null, null, host)
        val dialog = dialog(next())
        val analytics = dialog.findViewById<Switch>(R.id.settings_send_analytics)
        // Analytics sending is on by default, and a single click turns the preference off at once.
        assertTrue(analytics.isChecked)
        analytics.performClick()
        assertFalse(TWXPreferences.sendAnalyticsData(app))

        dialog.findViewById<View>(R.id.settings_report_problem).performClick()
        // Idling lets the report form replace the settings view before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.findViewById<EditText>(R.id.report_problem_email).setText("reader@example.org")
        dialog.findViewById<EditText>(R.id.report_problem_text).setText("The cover does not load")
        dialog.findViewById<View>(R.id.report_problem_send).performClick()
        waitFor("the report") { latestAlert() != null }
        // single() fails unless exactly one report-a-problem post reached the server. Its form
        // carries the text, the reader's address, the project's support address, and the project
        // id as app_key.
        val report = server.posts("report-a-problem").single().form
        assertEquals("The cover does not load", report["text"])
        assertEquals("reader@example.org", report["email"])
        assertEquals("support@example.org", report["support_email"])
        assertEquals(PROJECT_ID, report["app_key"])
        // Confirming the alert that follows the sent report closes the dialog.
        latestAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the dialog to close") { dialog.isFinishing }
    }
}

/** The paywall's option rows in [layout]: "title price". */
internal fun paywallRows(layout: LinearLayout) = (0 until layout.childCount).map { i ->
    layout.getChildAt(i).run { findViewById<TextView>(R.id.paywall_item_title).text.toString() + " " + findViewById<TextView>(R.id.paywall_item_price).text }
}
