// Stands in for Google Play Billing (com.android.billingclient.api): a store that sells nothing.
// It knows the products of billing-products.properties (class path) with their prices; every purchase
// flow fails with BILLING_UNAVAILABLE and nothing is owned: nothing in the app or the stand-ins fills the
// list of owned purchases (only the tests' helpers record one there).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.Properties

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    private var ready = false
    private val main = Handler(Looper.getMainLooper())

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases(): Builder = this
        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    fun startConnection(listener: BillingClientStateListener) {
        ready = true
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        ready = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val result = if (ready) BillingResult(BillingResponseCode.OK) else BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val details = if (ready) params.skusList.mapNotNull { catalog[it] }.filter { it.type == params.skuType } else null
        main.post { listener.onSkuDetailsResponse(result, details) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails?.sku
        val owned = synchronized(ownedPurchases) { ownedPurchases.filter { it.sku == sku } }
        val result = when {
            !ready -> BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
            owned.isNotEmpty() -> BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
            else -> BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "The stand-in store sells nothing")
        }
        main.post { listener?.onPurchasesUpdated(result, owned.ifEmpty { null }) }
        return result
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!ready) return Purchase.PurchasesResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), ownedOfType(skuType))
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val result = BillingResult(if (ready) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)
        val records = if (ready) ownedOfType(skuType).map { PurchaseHistoryRecord(it.originalJson, it.signature) } else null
        main.post { listener.onPurchaseHistoryResponse(result, records) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val code = synchronized(ownedPurchases) {
            val i = ownedPurchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
            if (i >= 0) {
                val json = JSONObject(ownedPurchases[i].originalJson).put("acknowledged", true)
                ownedPurchases[i] = Purchase(json.toString(), "")
                BillingResponseCode.OK
            } else BillingResponseCode.ITEM_NOT_OWNED
        }
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    private fun ownedOfType(skuType: String) = synchronized(ownedPurchases) {
        ownedPurchases.filter { catalog[it.sku]?.type == skuType }
    }

    companion object {

        /** The purchases the store owns (empty: the stand-in sells nothing). */
        @JvmStatic
        val ownedPurchases = ArrayList<Purchase>()

        private val catalog: Map<String, SkuDetails> by lazy {
            val props = Properties()
            BillingClient::class.java.getResourceAsStream("billing-products.properties")?.use { props.load(it) }
            props.stringPropertyNames().associateWith { sku ->
                val parts = props.getProperty(sku).split(";")
                SkuDetails(JSONObject().put("productId", sku).put("type", parts[0])
                        .put("price", parts.getOrElse(1) { "" }).put("title", parts.getOrElse(2) { sku }).toString())
            }
        }

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
