// Stands in for Google Play Billing (com.android.billingclient.api): parameters of a purchase acknowledgement.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor(val purchaseToken: String?) {

    class Builder internal constructor() {
        private var token: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
