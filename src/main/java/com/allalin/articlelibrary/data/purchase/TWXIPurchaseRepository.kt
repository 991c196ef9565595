/*
 * Declares the purchase flow. Options are built from a collection, an item or a project plus
 * durations. checkItemsInStore prices them and answers through PurchaseCallback, either with the
 * options via onBillingSucces or with a response code via onBillingError. buyItem starts a
 * purchase whose outcome returns through onPurchasesUpdated together with the same option.
 * itemWasBought takes a purchases list, an option and the project to record the purchase.
 */
package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject

/** Builds purchase options, prices them in the store, buys them and records what was bought. */
interface TWXIPurchaseRepository {

    fun getPurchaseOptionsForCollection(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    fun getPurchaseOptionsForContentItem(collection: TWXCollection, item: TWXContentItem, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    /**
     * Takes a collection, not a project, as its source.
     */
    fun getPurchaseOptionsForProject(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    fun checkItemsInStore(context: Context, billingCallback: PurchaseCallback, options: ArrayList<TWXNewPurchaseOption>, deleteWhenNotFound: Boolean, displayRestoreButton: Boolean)

    fun itemWasBought(activity: Activity, purchases: List<Purchase>?, option: TWXNewPurchaseOption, project: TWXProject)

    fun buyItem(activity: Activity, callback: PurchaseCallback, option: TWXNewPurchaseOption)

    /**
     * Answers for both the store check and the purchase; every method carries a store response
     * code or the priced options.
     */
    interface PurchaseCallback {
        // Delivers the option that buyItem was called with, so the receiver knows which purchase
        // the answer belongs to.
        fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?, option: TWXNewPurchaseOption)
        fun onBillingError(responseCode: Int)
        fun onBillingSucces(options: ArrayList<TWXNewPurchaseOption>, displayRestoreButton: Boolean)
    }
}
