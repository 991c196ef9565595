/*
 * Drives the paywall screen. On construction it loads the project's durations in a database task,
 * asks the purchase repository for options by paywall type and has the repository check them in
 * the store. The repository answers through the PurchaseCallback methods, which set the observable
 * flags and publish purchaseOptions for data binding. The addItems binding adapter then inflates
 * one row for each option whose type matches the layout's purchaseType string. Other methods
 * handle navigation through switcher, entitlement login and logout, restoring purchases, and
 * turning billing response codes into user messages.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.databinding.Bindable
import androidx.databinding.BindingAdapter
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXIPurchaseRepository
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutPaywallItemBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.viewmodel.TWXBaseFragmentViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

/**
 * activity and switcher are force-unwrapped when passed to the base class, so a null for either
 * throws during construction. collection must be non-null for every paywall type once durations
 * load, and item must be non-null for type 1.
 */
class TWXPaywallViewModel(
    project: TWXProject,
    collection: TWXCollection?,
    item: TWXContentItem?,
    paywallType:Int,
    displayRestoreButton:Boolean,
    activity:Activity?,
    fragment:Fragment?,
    switcher: TWXFragmentSwitcher?
): TWXBaseFragmentViewModel<Fragment>(
    project,
    activity!!,
    fragment,
    switcher!!
),
    TWXIPurchaseRepository.PurchaseCallback {

    // Public properties
    var purchaseOptions = ObservableField<List<TWXNewPurchaseOption>>()
    /**
     * Holds the text built by getErrorMessage for the last failed billing call; a user cancel sets
     * it back to null.
     */
    var purchaseError = ObservableField<String>()

    // Observable
    var isLoading = ObservableBoolean(false)
    /**
     * Both flags start false and are only ever set to true, in onBillingSucces, and only when the
     * store check passes displayRestoreButton as true.
     */
    var hasBuyPurchases = ObservableBoolean(false)
    var hasSubPurchases = ObservableBoolean(false)

    // Private properties
    internal val collection = collection
    /**
     * Declared internal so click helpers in this package can read collection and item when a
     * purchase row is tapped.
     */
    internal val item = item
    /**
     * Each view model builds its own repository, and the repository calls back into this instance
     * through PurchaseCallback.
     */
    private val repository: TWXIPurchaseRepository = TWXPurchaseRepository()

    /**
     * Nothing else in the class starts loading options, so the paywall has nothing to show until
     * this database task returns.
     */
    init {

        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<List<TWXDuration>> {
            override fun executeQuery(database: TWXDatabase): List<TWXDuration> {
                // Both force-unwraps mean a missing dao or a null result throws inside the task,
                // and onResult is then not reached as shown.
                return database.durationDao()!!.getByProjectId(project.id)!!
            }

            override fun onResult(result: Any?) {
                // 0: collection paywall, 1: content item paywall, any other type uses the project options
                val purchaseOptions = when (paywallType) {
                    0 -> {
                        repository.getPurchaseOptionsForCollection(collection!!, (result as List<TWXDuration>?)!!)
                    }
                    1 -> {
                        repository.getPurchaseOptionsForContentItem(
                            collection!!,
                            item!!,
                            (result as List<TWXDuration>?)!!
                        )
                    }
                    else -> {
                        repository.getPurchaseOptionsForProject(collection!!, (result as List<TWXDuration>?)!!)
                    }
                }
                // An empty option list skips the store check, so no PurchaseCallback arrives and
                // purchaseOptions stays unset. The fourth argument is always false here, because
                // includePurchasesThatAreNotInStore returns true.
                if(purchaseOptions.size > 0)repository.checkItemsInStore(
                    activity!!,
                    this@TWXPaywallViewModel,
                    purchaseOptions,
                    !includePurchasesThatAreNotInStore(),
                    displayRestoreButton)
            }
        })
    }

    /**
     * With no project, a fixed fallback URL is used. Any exception while reading the project's URL
     * is swallowed, so the switch to the web view still happens, with args possibly missing the
     * "url.webview" key.
     */
    fun goToPrivacyPolicy(){
        val project = project.get()
        val args = Bundle()
        try {
            if (project == null) {
                args.putString("url.webview", "https://platform.example/privacy?app=demo")
            } else {
                args.putString("url.webview", project.privacyPolicyUrl)
            }
        } catch (e: Exception) { }
        switcher.switchFragment(
            5,
            "to_webview",
            args)
    }

    /**
     * Switches to the settings fragment with an empty Bundle, because this target needs no
     * arguments.
     */
    fun goToSettings(){
        switcher.switchFragment(
            0,
            "to_settings",
            Bundle())
    }

    /**
     * Null when the project reference is empty, which lets the layout tell a missing project apart
     * from a set title.
     */
    @get:Bindable
    val privacyPolicyTitle : String?
    get() {
        val project = project.get() ?: return null
        return project.privacyPolicyButtonTitle
    }

    /**
     * Every read builds a new PurchaseOptionsClicked bound to this view model; it does not reuse
     * an earlier one.
     */
    @get:Bindable
    val onPurchaseOptionsClicked : TWXCallbackWithResult<TWXNewPurchaseOption>
        get() = PurchaseOptionsClicked(this)

    // Other

        fun onClickEntitlements(v: View?) {
            // When the project is null the click does nothing. With a token it logs out; without
            // one it opens the login fragment with null arguments.
            project.get()?.apply {
                if( hasEntitlementToken() ){
                    // LOGOUT
                    entitlementToken = null

                    // Clear web cache
                    TWXCacheKit.clearWebCache()

                    TWXLogger.info("Entitlement LOGOUT succeed")

                    // Analytics gets the project after its token has been cleared.
                    TWXNewAnalyticsService.getInstance(activity)!!.trackEntitlementLogout(this)

                    TWXNewAnalyticsService.getInstance(activity)!!.stopSessionForProject()

                    TWXDatabaseHelper.executeTask(activity, object : RoomCallback<Any> {
                        override fun executeQuery(database: TWXDatabase): Any? {
                            // Saves the project with the cleared token, so the logout lasts beyond
                            // this screen.
                            database.projectsDao()!!.insert(this@apply)
                            return null
                        }

                        override fun onResult(result: Any?) {
                            // The activity is finished only after the write returns, so the saved
                            // project already has no token when the screen closes.
                            TWXActivityKit.finishWithMessage(
                                5,
                                activity)
                        }

                    })
                }
                else {
                    // LOGIN
                    switcher.switchFragment(
                        2,
                        "login",
                        null)
                }
            }

        }

        fun onRestorePurchases(){
            // Scanned apps show the "no previous purchases" message straight away and never start
            // a restore.
            if( TWXReaderSettings.isScannedApp() ){
                TWXAlerter.showMessage(
                    R.string.restore_previous_purchases,
                    R.string.no_previous_purchases,
                    activity,
                    null
                )
            }
            else {
                // isLoading stays true until complete runs and clears it, whatever the outcome.
                isLoading.set(true)
                TWXRestorePurchaseRepo(
                    object : TWXCallbackCompletion {
                        override fun complete(error: String?) {
                            isLoading.set(false)
                            // A null error means success. The one fixed sentence is matched
                            // ignoring case and shown as "no previous purchases". Any other error
                            // must be a numeric billing code, because toInt is applied to it
                            // before getErrorMessage.
                            if (error != null) {
                                // Check if it's any error or the result of no previous buy
                                if (error.equals("No previous purchases were restored", true)) {
                                    // display that there weren't previous purchases
                                    TWXAlerter.showMessage(
                                        R.string.restore_previous_purchases,
                                        R.string.no_previous_purchases,
                                        activity,
                                        null
                                    )

                                } else {
                                    val errorMessage =
                                        getErrorMessage(error.toInt())
                                    TWXLogger.error(errorMessage)

                                    TWXAlerter.showError(
                                        errorMessage,
                                        activity,
                                        object : TWXCallback {
                                            override fun callback() {
                                                // Once the user dismisses the error, the activity
                                                // finishes with message code 1.
                                                TWXActivityKit.finishWithMessage(
                                                    1,
                                                    activity
                                                )
                                            }
                                        })
                                }
                            } else {
                                // Success only records analytics. project is force-unwrapped here,
                                // so the project must still be present when the restore completes.
                                TWXNewAnalyticsService.getInstance(activity)?.trackPurchaseRestore(
                                    this@TWXPaywallViewModel.project.get()!!,
                                    this@TWXPaywallViewModel.item
                                )
                            }
                        }
                    },
                    project.get()!!,
                    activity
                ).start()
            }
        }

        @get:Bindable
        val entitlementsTitle : String?
            get(){
                // Null when there is no project or it does not support entitlements. Otherwise the
                // logout title is used while a token is present and the login title when none is,
                // and an empty title becomes null. For example, logged in with
                // entitlementsLogoutTitle "" gives null.
                return project.get()?.takeIf { it.supportsEntitlements() }?.run {
                    // Check if it is logged in
                    if (hasEntitlementToken()) {
                        // Use the entitlement label only when it is set
                        if (!entitlementsLogoutTitle.isNullOrEmpty()) {
                            entitlementsLogoutTitle
                        } else {
                            null
                        }
                    } else {
                        // Use the entitlement label only when it is set
                        if (!entitlementsLoginTitle.isNullOrEmpty()) {
                            entitlementsLoginTitle
                        } else {
                            null
                        }
                    }
                }
            }

        @get:Bindable
        val entitlementsDescription : String?
            get(){
                // Follows the same rules as entitlementsTitle, but uses the logout and login
                // descriptions.
                return project.get()?.takeIf { it.supportsEntitlements() }?.run {
                    // Check if it is logged in
                    if (hasEntitlementToken()) {
                        // Use the entitlement label only when it is set
                        if (!entitlementsLogoutDescription.isNullOrEmpty()) {
                            entitlementsLogoutDescription
                        } else {
                            null
                        }
                    } else {
                        // Use the entitlement label only when it is set
                        if (!entitlementsLoginDescription.isNullOrEmpty()) {
                            entitlementsLoginDescription
                        } else {
                            null
                        }
                    }
                }
            }

    // PurchaseCallback

        override fun onPurchasesUpdated(
            responseCode: Int,
            purchases: List<Purchase>?,
            option: TWXNewPurchaseOption
        ) {
            // OK and ITEM_ALREADY_OWNED both take the success path. The purchase is recorded
            // through the repository first, then analytics runs: option type 0 is tracked as a
            // subscription, every other type as an item purchase. collection must be non-null on
            // this path.
            when (responseCode) {
                BillingClient.BillingResponseCode.OK,
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED-> {
                    // Success purchase
                    if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        TWXLogger.info("Item already owned. Purchase code: $responseCode")
                    }

                    repository.itemWasBought(activity, purchases, option, project.get()!!)
                    // Type 0 is a subscription
                    if( option.type == 0 ) {
                        TWXNewAnalyticsService.getInstance(activity)?.trackPurchaseSubscription(
                            project.get()!!,
                            collection!!,
                            item,
                            option.productIdentifier.toString()
                        )
                    }
                    else {
                        TWXNewAnalyticsService.getInstance(activity)?.trackPurchaseItem(
                            project.get()!!,
                            collection!!,
                            item
                        )
                    }
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    // Handle an error caused by a user cancelling the purchase flow.
                    TWXLogger.info("User Canceled")
                    // Clearing the error means a cancel leaves no stale message on screen.
                    purchaseError.set(null)
                }
                else -> {
                    // Every other code publishes a message from getErrorMessage; that message can
                    // be null, for example for a disconnect when isReviewer() is true.
                    purchaseError.set(getErrorMessage(responseCode))
                    TWXLogger.error("Purchase option not available: $responseCode")
                }
            }
        }

        /**
         * Store-check failures publish their message the same way as purchase failures.
         */
        override fun onBillingError(responseCode: Int) {
            purchaseError.set(getErrorMessage(responseCode))
        }

        /**
         * Options are always published, even when no flag changes. With displayRestoreButton false
         * no branch matches, so the loop only scans. Example with displayRestoreButton true and
         * option types 1, 3, 0: type 1 sets hasBuyPurchases, type 3 is skipped because that flag
         * is already true, type 0 sets hasSubPurchases, and the loop breaks.
         */
        override fun onBillingSucces(
            options: ArrayList<TWXNewPurchaseOption>,
            displayRestoreButton: Boolean
        ) {
            // Check if there's any in app purchase data
            // Types: 0 subscribe, 1 buy, 3 buy not in store, 4 subscribe not in store
            for( option in options ){
                if( option.type == 1 && !hasBuyPurchases.get() && displayRestoreButton ){
                    hasBuyPurchases.set(true)
                }
                else if( option.type == 0 && !hasSubPurchases.get() && displayRestoreButton ){
                    hasSubPurchases.set(true)
                }
                else if( option.type == 3 && !hasBuyPurchases.get() && includePurchasesThatAreNotInStore() && displayRestoreButton ){
                    hasBuyPurchases.set(true)
                }
                else if( option.type == 4 && !hasSubPurchases.get() && includePurchasesThatAreNotInStore() && displayRestoreButton ){
                    hasSubPurchases.set(true)
                }

                // Break after both values are true
                if( hasBuyPurchases.get() && hasSubPurchases.get() ){
                    break
                }
            }

            // Publish the purchase options
            purchaseOptions.set(options)
        }

        // Extra methods

        internal fun getErrorMessage(responseCode:Int):String?{
            // Most failure codes fill the purchase_error template with a reason string, and ERROR
            // and DEVELOPER_ERROR share the same reason. OK, USER_CANCELED and ITEM_ALREADY_OWNED
            // give null, so no message is shown. Any code not listed fills the template with the
            // raw number instead.
            return when (responseCode) {
                BillingClient.BillingResponseCode.ERROR -> {
                    getString(
                        R.string.purchase_error, getString(
                            R.string.purchase_error_error
                        )
                    )
                }
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    getString(
                        R.string.purchase_error, getString(
                            R.string.purchase_error_feature_not_supported
                        )
                    )
                }
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    getString(
                        R.string.purchase_error, getString(
                            R.string.purchase_error_item_not_owned
                        )
                    )
                }
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                    getString(
                        R.string.purchase_error, getString(
                            R.string.purchase_error_billing_unavailable
                        )
                    )
                }
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                    getString(
                        R.string.purchase_error, getString(
                            R.string.purchase_error_item_unavailable
                        )
                    )
                }
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    getString(
                        R.string.purchase_error, getString(
                            R.string.purchase_error_service_unavailable
                        )
                    )
                }
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                    getString(
                        R.string.purchase_error, getString(
                            R.string.purchase_error_error
                        )
                    )
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    // A disconnect gives no message when isReviewer() is true.
                    if( !isReviewer() ) {
                        getString(
                            R.string.purchase_error, getString(
                                R.string.purchase_error_service_disconnected
                            )
                        )
                    }
                    else {
                        null
                    }
                }
                BillingClient.BillingResponseCode.OK -> {
                    // no error
                    null
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    // don't show message
                    null
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    // always a success
                    null
                }
                else -> getString(R.string.purchase_error, responseCode)
            }
        }

        /**
         * This constant drives two places: the store check receives its negation, and
         * onBillingSucces uses it to let types 3 and 4 set the flags.
         */
        internal fun includePurchasesThatAreNotInStore() : Boolean = true

        companion object {

            /**
             * The layout supplies items, onItemClicked and purchaseType. A null options list adds
             * nothing. The purchaseType strings map to option type codes, and an unknown string
             * maps to -1, which matches no option, so no rows are added.
             */
            @BindingAdapter(value = ["items","onItemClicked","purchaseType"])
            @JvmStatic
            fun addItems(
                linearLayout: LinearLayout,
                options: MutableList<TWXNewPurchaseOption>?,
                callback: TWXCallbackWithResult<TWXNewPurchaseOption>?,
                purchaseType: String
            ) {
                options ?: return
                val localType = when (purchaseType){
                    "buy" -> 1
                    "subscribe" -> 0
                    "not-in-store-buy" -> 3
                    "not-in-store-subscribe" -> 4
                    else -> -1
                }
                for (item in options) {
                    if( item.type == localType ){
                        // The row is inflated with attachToRoot false and then added explicitly,
                        // so rows appear in the order of options.
                        val itemBinding =
                            LayoutPaywallItemBinding.inflate(
                                LayoutInflater.from(linearLayout.context),
                                linearLayout,
                                false
                            )
                        itemBinding.purchaseOption = item
                        // The listener receives the callback, which may be null, together with the
                        // option this row shows.
                        itemBinding.root.setOnClickListener(PurchaseItemClickListener(callback, item))
                        linearLayout.addView(itemBinding.root)
                    }
                }
            }
        }
    }
