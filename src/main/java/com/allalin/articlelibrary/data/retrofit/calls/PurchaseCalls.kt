/*
 * Reports Play Billing purchases to the distribution API for a project. Each of the three entry
 * points turns its input into a JSON array of entries with product_identifier and purchased_on. It
 * registers every product in TWXPreferences before any network call. It then posts the array,
 * pretty-printed with four-space indents, through the purchase endpoint and enqueues the call with
 * a TWXCallback that wraps the caller's callback. Exceptions thrown while building or sending the
 * request go to callback.onFailure instead of escaping.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.core.TWXLogger

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

object PurchaseCalls : TWXRetrofitBase() {

    /**
     * Sends history records, whose entries carry the record's original JSON as receipt but no
     * auto_renewal field. An empty list still posts an empty array and registers nothing locally.
     */
    @JvmStatic
    fun purchaseHistory(context: Context?, project : TWXProject, purchases: List<PurchaseHistoryRecord>, callback: TWXRetroCallback<Void?>) {
        try {
            val jsonArray = JSONArray()

            for (purchaseRecords in purchases) {
                val productIdentifier = purchaseRecords.sku
                TWXLogger.info("Register Purchase: $productIdentifier")
                // A non-positive purchase time falls back to the current timestamp from
                // TWXDateKit, so purchased_on is always filled.
                val purchasedOn : Long = if(purchaseRecords.purchaseTime > 0) {
                    purchaseRecords.purchaseTime
                } else {
                    TWXDateKit.getUnixTimestamp()
                }
                // Local registration happens before the request is sent, so it stays in place even
                // if the network call later fails. A null context throws here and ends in
                // onFailure.
                TWXPreferences.registerPurchase(productIdentifier, context!!)

                val json = JSONObject()
                json.put("product_identifier", productIdentifier)
                json.put("purchased_on", purchasedOn)
                json.put("receipt", purchaseRecords.originalJson)

                jsonArray.put(json)
            }

            val retrofitApi = getDistributionApi(context, project.id,true)!!
            val call = retrofitApi.purchase(getBaseValues(context), jsonArray.toString(4), project.id, project.id)
            // If the API returns no call object, nothing is enqueued and the callback is never
            // invoked.
            call?.enqueue(TWXCallback(callback))

        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Same flow for active purchases, but each entry also gets auto_renewal from isAutoRenewing.
     */
    @JvmStatic
    fun purchase(context: Context?, project : TWXProject, purchases: List<Purchase>, callback: TWXRetroCallback<Void?>) {
        try {
            val jsonArray = JSONArray()

            for (purchase in purchases) {
                val productIdentifier = purchase.sku
                TWXLogger.info("Register Purchase: $productIdentifier")
                val purchasedOn : Long = if(purchase.purchaseTime > 0) {
                    purchase.purchaseTime
                } else {
                    TWXDateKit.getUnixTimestamp()
                }
                TWXPreferences.registerPurchase(productIdentifier, context!!)

                val json = JSONObject()
                json.put("product_identifier", productIdentifier)
                json.put("purchased_on", purchasedOn)
                json.put("receipt", purchase.originalJson)
                json.put("auto_renewal", purchase.isAutoRenewing)

                jsonArray.put(json)
            }

            val retrofitApi = getDistributionApi(context, project.id,true)!!
            val call = retrofitApi.purchase(getBaseValues(context), jsonArray.toString(4), project.id, project.id)
            call?.enqueue(TWXCallback(callback))

        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }

    /**
     * Registers a single product from a purchase option. The entry has no receipt and always uses
     * the current timestamp as purchased_on.
     */
    @JvmStatic
    fun purchase(context: Context?, project : TWXProject, option : TWXNewPurchaseOption, callback: TWXRetroCallback<Void?>) {
        try {
            val jsonArray = JSONArray()

            val productIdentifier = option.productIdentifier
            TWXLogger.info("Register Purchase: $productIdentifier")
            TWXPreferences.registerPurchase(productIdentifier, context!!)

            val json = JSONObject()
            json.put("product_identifier", option.productIdentifier)
            json.put("purchased_on", TWXDateKit.getUnixTimestamp())

            jsonArray.put(json)

            val retrofitApi = getDistributionApi(context, project.id,true)!!
            val call = retrofitApi.purchase(getBaseValues(context), jsonArray.toString(4), project.id, project.id)
            call?.enqueue(TWXCallback(callback))

        } catch (e: Exception) {
            callback.onFailure(e)
        }
    }
}
