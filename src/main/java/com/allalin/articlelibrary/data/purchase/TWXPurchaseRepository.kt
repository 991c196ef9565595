package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.core.TWXLogger

class TWXPurchaseRepository : TWXIPurchaseRepository {


    private var isDebug = false


    /**
     * In app billing
     *
     * @param context  the context used to initialise
     * @param listener the purchase update listener to report back to
     * @return the In app billing object
     */
    private fun getBillingClient(context: Context, listener: PurchasesUpdatedListener): BillingClient {
        return BillingClient.newBuilder(context).enablePendingPurchases().setListener(listener).build()
    }

    /**
     * Create a purchase options list for a collection and its project
     *
     * @param collection the collection to purchase
     * @param durations  the product durations to purchase with
     * @return an array of purchase options
     */
    override fun getPurchaseOptionsForCollection(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList(this.getPurchaseOptionsForProject(collection, durations))

        if (!collection.isFree!!) {
            // add the collection as the first option
            val option = TWXNewPurchaseOption.optionWithCollection(collection.title, collection.productIdentifier, collection.id, collection.purchaseTitle, collection.purchaseInfo)
            option.type = 1
            if (isDebug) {
                option.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
            }
            option.collectionOrContentItemID = collection.id
            options.add(0, option)
        }

        return options
    }

    /**
     * Create a purchase options list for a content piece
     * If the content piece is individually able to be purchased a option for the content piece is added.
     *
     * @param collection the collection of the item
     * @param item       the content item to purchase
     * @param durations  the product durations to purchase with
     * @return an array of purchase options
     */
    override fun getPurchaseOptionsForContentItem(collection: TWXCollection, item: TWXContentItem, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList(getPurchaseOptionsForProject(collection, durations))

        if (!item.isFree) {
            // add the content item as the first option
            val option = TWXNewPurchaseOption.optionWithContentItem(item.title, item.productIdentifier, item.collectionId, item.purchaseTitle, item.purchaseInfo)
            option.type = 1
            option.collectionOrContentItemID = item.id
            if (isDebug) {
                option.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
            }
            options.add(0, option)
        } else if (!collection.isFree!!) {
            // content item is free, add the collection as the first option
            val option = TWXNewPurchaseOption.optionWithCollection(collection.title, collection.productIdentifier, collection.id, collection.purchaseTitle, collection.purchaseInfo)
            option.type = 1
            if (isDebug) {
                option.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
            }
            option.collectionOrContentItemID = collection.id
            options.add(0, option)
        }

        return options
    }

    /**
     * Create a purchase options list for a collection and its project
     *
     * @param collection the collection to purchase
     * @param durations  the product durations to purchase with
     * @return an array of purchase options
     */
    override fun getPurchaseOptionsForProject(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList<TWXNewPurchaseOption>()

        if (durations.isNotEmpty()) {
            for (duration in durations) {
                val option = TWXNewPurchaseOption.optionWithDuration(duration.title, duration.productIdentifier, collection.id, duration.summary)
                option.type = 0
                options.add(option)

                if (isDebug) {
                    option.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
                }
            }
        }

        return options
    }

    /**
     * Check the store for the price of the available purchase options
     * Filter purchase options for which no price tag could be found
     *
     * @param context              the context for initialising purposes
     * @param billingCallback      the callback to return to
     * @param options              the options for items of which the price is to be check
     * @param deleteWhenNotFound   wether to delete options when no price tag is found
     * @param displayRestoreButton passed on to the callback together with the options
     */
    override fun checkItemsInStore(context: Context, billingCallback: TWXIPurchaseRepository.PurchaseCallback, options: ArrayList<TWXNewPurchaseOption>, deleteWhenNotFound: Boolean, displayRestoreButton: Boolean) {
        val client = getBillingClient(context, PurchasesUpdatedListener { _, _ -> })
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val productIdentifiers = ArrayList(options.mapNotNull { it.productIdentifier })
                // query the subscriptions first, then the in app products
                val subsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(productIdentifiers)
                        .setType(BillingClient.SkuType.SUBS)
                        .build()
                client.querySkuDetailsAsync(subsParams) { _, subSkuDetailsList ->
                    val inAppParams = SkuDetailsParams.newBuilder()
                            .setSkusList(productIdentifiers)
                            .setType(BillingClient.SkuType.INAPP)
                            .build()
                    client.querySkuDetailsAsync(inAppParams) { _, inAppSkuDetailsList ->
                        checkItemsinStore(client, billingCallback, options, subSkuDetailsList, inAppSkuDetailsList, deleteWhenNotFound, displayRestoreButton)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    internal fun checkItemsinStore(client: BillingClient, billingCallback: TWXIPurchaseRepository.PurchaseCallback, options: ArrayList<TWXNewPurchaseOption>, subSkuDetailsList: List<SkuDetails>?, inAppSkuDetailsList: List<SkuDetails>?, deleteNoPrice: Boolean, displayRestoreButton: Boolean) {
        if (options.size > 0) {
            var i = options.size - 1
            while (i >= 0) {
                val option = options[i]
                var found = false
                val productIdentifier = option.productIdentifier


                // Check subscriptions
                if (subSkuDetailsList != null && option.type == 0) {
                    for (skuDetails in subSkuDetailsList) {
                        if (productIdentifier == skuDetails.sku) {
                            TWXLogger.info("Found details for: %s", productIdentifier)
                            option.price = skuDetails.price
                            found = true
                        }
                    }
                }

                // check in app products
                if (inAppSkuDetailsList != null && option.type == 1) {
                    for (skuDetails in inAppSkuDetailsList) {
                        if (productIdentifier == skuDetails.sku) {
                            TWXLogger.info("Found details for: %s", productIdentifier)
                            option.price = skuDetails.price
                            found = true
                        }
                    }
                }


                if (!found) {
                    if (deleteNoPrice) {
                        options.removeAt(i)
                    } else {
                        // mark the option as not found in the store
                        if (option.type == 1) {
                            option.type = 3
                        } else if (option.type == 0) {
                            option.type = 4
                        }
                    }
                }

                i--
            }
        }

        client.endConnection()

        billingCallback.onBillingSucces(options, displayRestoreButton)

    }

    /**
     * Set a purchase state for a collection or content piece
     *
     * @param activity  the activity for initialising purposes
     * @param purchases the purchase details
     * @param option    the purchase options object
     * @param project   the project for sending registration data
     */
    override fun itemWasBought(activity: Activity, purchases: List<Purchase>?, option: TWXNewPurchaseOption, project: TWXProject) {
        if (purchases == null) {
            // Code flow when no purchase is required.
            TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXDuration> {
                override fun executeQuery(database: TWXDatabase): TWXDuration? {
                    database.runInTransaction(Runnable {
                        val collection = database.collectionsDao()!!.getById(option.collectionOrContentItemID)
                        if (collection != null) {
                            collection.isFree = true
                            database.collectionsDao()!!.insert(collection)
                        }
                        val item = database.itemDao()!!.getById(option.collectionOrContentItemID)
                        if (item != null) {
                            item.isFree = true
                            database.itemDao()!!.insert(item)
                        }
                    })
                    return null
                }

                override fun onResult(result: Any?) {
                    PurchaseCalls.purchase(activity, project, option,
                            object : TWXRetroCallback<Void>() {
                                override fun onResponse(code: Int, objectT: Void?) {
                                    TWXActivityKit.finishWithMessage(1, activity, null, null)
                                    super.onResponse(code, objectT)
                                }
                            })
                }
            })
        } else {
            val client = getBillingClient(activity, PurchasesUpdatedListener { _, _ -> })
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    for (purchase in purchases) {
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                            val params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                            val listener : AcknowledgePurchaseResponseListener = object : AcknowledgePurchaseResponseListener {
                                override fun onAcknowledgePurchaseResponse(it: BillingResult) {
                                    TWXLogger.info("Purchase acknowledged")
                                }
                            }
                            client.acknowledgePurchase(params, listener)
                        }
                    }
                    client.endConnection()
                }

                override fun onBillingServiceDisconnected() {
                    client.endConnection()
                }

            })
            for (purchase in purchases) {
                val productId = purchase.sku

                TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXDuration> {
                    override fun executeQuery(database: TWXDatabase): TWXDuration? {
                        val duration = database.durationDao()!!.getByProductIdentifier(productId)
                        database.runInTransaction(Runnable {
                            if (duration != null && option.productIdentifier == productId && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                val collection = database.collectionsDao()!!.getById(option.collectionOrContentItemID)
                                if (collection != null) {
                                    collection.isFree = true
                                    database.collectionsDao()!!.insert(collection)
                                }
                                val item = database.itemDao()!!.getById(option.collectionOrContentItemID)
                                if (item != null) {
                                    item.isFree = true
                                    database.itemDao()!!.insert(item)
                                }
                            }
                        })
                        return null
                    }

                    override fun onResult(result: Any?) {
                        val singlePurchase = ArrayList<Purchase>()
                        singlePurchase.add(purchase)
                        PurchaseCalls.purchase(activity, project, singlePurchase,
                                object : TWXRetroCallback<Void>() {
                                    override fun onResponse(code: Int, objectT: Void?) {
                                        TWXActivityKit.finishWithMessage(1, activity, null, null)
                                        super.onResponse(code, objectT)
                                    }
                                })
                    }
                })
            }
        }
    }

    /**
     * Start billing process for an option
     *
     * @param activity the activity for initialising purposes
     * @param callback the callback to report the billing process to
     * @param option   the purchase options object
     */
    override fun buyItem(activity: Activity, callback: TWXIPurchaseRepository.PurchaseCallback, option: TWXNewPurchaseOption) {
        val client = getBillingClient(activity, object : PurchasesUpdatedListener {
            override fun onPurchasesUpdated(responseCode: BillingResult, list: List<Purchase>?) {
                callback.onPurchasesUpdated(responseCode.responseCode, list, option)
            }
        })
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // durations are subscriptions, everything else is an in app product
                val skuType = if (option.type == 0) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
                val params = SkuDetailsParams.newBuilder()
                        .setSkusList(ArrayList(listOfNotNull(option.productIdentifier)))
                        .setType(skuType)
                        .build()
                client.querySkuDetailsAsync(params) { _, skuDetailsList ->
                    val skuDetails = skuDetailsList?.firstOrNull()
                    if (skuDetails != null) {
                        val flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build()
                        client.launchBillingFlow(activity, flowParams)
                    } else {
                        callback.onPurchasesUpdated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, null, option)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }


    fun getPrices(activity: Activity, productIdentifiers: List<String>?, callback: TWXCallbackWithResult<List<SkuDetails>?>) {
        val client = getBillingClient(activity, PurchasesUpdatedListener { _, _ -> })
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val params = SkuDetailsParams.newBuilder()
                        .setSkusList(ArrayList(productIdentifiers ?: emptyList()))
                        .setType(BillingClient.SkuType.INAPP)
                        .build()
                client.querySkuDetailsAsync(params) { _, skuDetailsList ->
                    callback.callback(skuDetailsList)
                    client.endConnection()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    companion object {

        private const val TEST_IDENTIFIER_FOR_PURCHASED = "android.test.purchased"

    }

}
