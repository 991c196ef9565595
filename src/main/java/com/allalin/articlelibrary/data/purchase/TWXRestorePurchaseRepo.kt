/*
 * start connects the client and queries the subscription history. Inside that callback it queries
 * the in-app history, merges both record lists and, if any exist, sends them to the server through
 * PurchaseCalls.purchaseHistory. The paths shown end in finish, which ends the connection and
 * completes on the UI thread. Records take precedence over query errors: when one query fails but
 * the other returns records, those records are still registered.
 */
package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Restores earlier purchases from the store's history and registers them with the server.
 * Completes with null when restored, NO_PURCHASES when the history is empty, else a billing response code.
 */
class TWXRestorePurchaseRepo(private val callback: TWXCallbackCompletion, private val project: TWXProject, private val activity: Activity) {

    /**
     * The builder needs a purchases listener; this one ignores updates, because restoring only
     * reads history.
     */
    private val client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener { _, _ -> }.build()

    fun start() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A failed setup completes with the numeric response code as text.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    finish(billingResult.responseCode.toString())
                    return
                }
                // Nested so the in-app query runs after the subscription query and both results
                // are in scope together.
                client.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { subsResult, subs ->
                    client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { inAppResult, inApps ->
                        val records = ArrayList<PurchaseHistoryRecord>()
                        // A null record list is skipped rather than failing the merge.
                        subs?.let { records.addAll(it) }
                        inApps?.let { records.addAll(it) }
                        when {
                            // Any records win over errors. With no records, a subscription error
                            // is reported before an in-app error, and only two successful empty
                            // queries give NO_PURCHASES.
                            records.isNotEmpty() -> register(records)
                            subsResult.responseCode != BillingClient.BillingResponseCode.OK -> finish(subsResult.responseCode.toString())
                            inAppResult.responseCode != BillingClient.BillingResponseCode.OK -> finish(inAppResult.responseCode.toString())
                            else -> finish(NO_PURCHASES)
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Completes with the SERVICE_DISCONNECTED code as text.
                finish(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED.toString())
            }
        })
    }

    private fun register(records: List<PurchaseHistoryRecord>) {
        // Completion depends only on which callback fires. onResponse gives null, meaning
        // restored, whatever the code; onFailure gives the ERROR code.
        PurchaseCalls.purchaseHistory(activity, project, records, object : TWXRetroCallback<Void?>() {
            override fun onResponse(code: Int, objectT: Void?) {
                finish(null)
            }

            override fun onFailure(t: Throwable?) {
                finish(BillingClient.BillingResponseCode.ERROR.toString())
            }
        })
    }

    private fun finish(error: String?) {
        // Ended before completing, so the caller receives the result after the connection is
        // closed.
        client.endConnection()
        // The callback always runs on the activity's UI thread, whichever thread the billing or
        // network answer arrived on.
        activity.runOnUiThread { callback.complete(error) }
    }

    companion object {
        /**
         * The completion text when both history queries succeed but return no records.
         */
        const val NO_PURCHASES = "No previous purchases were restored"
    }
}
