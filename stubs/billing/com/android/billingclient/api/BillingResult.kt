// Stands in for Google Play Billing (com.android.billingclient.api): the outcome of a store request.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
