// Stands in for Google Play Billing (com.android.billingclient.api): an entry of the purchase history.
package com.android.billingclient.api

import org.json.JSONObject

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val purchaseTime: Long get() = json.optLong("purchaseTime")
}
