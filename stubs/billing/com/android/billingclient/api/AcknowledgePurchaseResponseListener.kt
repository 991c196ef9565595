// Stands in for Google Play Billing (com.android.billingclient.api): receives the acknowledgement result.
package com.android.billingclient.api

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
