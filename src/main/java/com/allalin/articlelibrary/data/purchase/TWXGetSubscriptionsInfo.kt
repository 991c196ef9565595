/*
 * start opens a BillingClient on the activity and, once connected, queries the subscription
 * purchases. Each purchase becomes a JSON object with product, purchase time, receipt and
 * auto-renew flag, and the array's text goes to onSubscriptionsInfo. report lets only the first
 * outcome through, because setup completion and disconnect can both fire. No activity, a failed
 * setup, a failed query and a disconnect all report null.
 */
package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationRunCallback
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import org.json.JSONArray
import org.json.JSONObject

/** Asks the store for the active subscriptions and reports them (a JSON array, or null) to the application call. */
internal class TWXGetSubscriptionsInfo(private val callback: ApplicationRunCallback, private val activity: Activity?) {
    /**
     * Read and written only inside the synchronized report.
     */
    private var reported = false

    fun start() {
        if (activity == null) {
            report(null)
            return
        }
        val client = BillingClient.newBuilder(activity).enablePendingPurchases().build()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                var info: String? = null
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // queryPurchases answers synchronously inside the setup callback.
                    val result = client.queryPurchases(BillingClient.SkuType.SUBS)
                    val purchases = result.purchasesList
                    // An empty purchase list still reports "[]", not null.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        val array = JSONArray()
                        purchases.forEach {
                            // purchaseTime is in milliseconds since the epoch.
                            array.put(JSONObject().put("product_identifier", it.sku).put("purchased_on", it.purchaseTime)
                                .put("receipt", it.originalJson).put("auto_renewal", it.isAutoRenewing))
                        }
                        info = array.toString()
                    }
                }
                // The connection ends before reporting, on the success path and the failure paths
                // alike.
                client.endConnection()
                report(info)
            }

            // A disconnect after a report has no effect, because of the reported flag.
            override fun onBillingServiceDisconnected() {
                TWXLogger.info("Billing service disconnected")
                report(null)
            }
        })
    }

    @Synchronized
    private fun report(info: String?) {
        // Only the first call reaches the callback.
        if (reported) return
        reported = true
        callback.onSubscriptionsInfo(info)
    }
}
