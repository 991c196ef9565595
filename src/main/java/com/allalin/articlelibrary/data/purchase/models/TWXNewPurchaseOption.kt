/*
 * Holds one paywall row: the title, store product id, collection id and summary given to the
 * constructor, plus a type, target id and price. The companion factories only choose the title and
 * summary and leave those three at their defaults.
 */
package com.allalin.articlelibrary.data.purchase.models

/**
 * One row of the paywall. Types: 0 subscription, 1 buy, 3 buy not in store, 4 subscription not in store.
 */
class TWXNewPurchaseOption(
    var title: String?,
    var productIdentifier: String?,
    var collectionId: String?,
    var summary: String?
) {
    /**
     * Row kind from the codes on the class; defaults to 0, the subscription case, and no factory
     * changes it.
     */
    var type: Int = 0
    /**
     * Copied from collectionId once, at construction; assigning collectionId later does not update
     * it.
     */
    var collectionOrContentItemID: String? = collectionId
    /**
     * Stays null until assigned; no factory sets it.
     */
    var price: String? = null

    companion object {

        @JvmStatic
        fun optionWithCollection(title: String?, productIdentifier: String?, collectionId: String?, purchaseTitle: String?, purchaseInfo: String?): TWXNewPurchaseOption {
            // purchaseTitle wins when non-null, else title is used, and purchaseInfo becomes the
            // summary; e.g. (purchaseTitle null, title "Issue 5") gives the title "Issue 5".
            return TWXNewPurchaseOption(purchaseTitle ?: title, productIdentifier, collectionId, purchaseInfo)
        }

        @JvmStatic
        fun optionWithContentItem(title: String?, productIdentifier: String?, collectionId: String?, purchaseTitle: String?, purchaseInfo: String?): TWXNewPurchaseOption {
            // Builds the same row as optionWithCollection from the same arguments.
            return TWXNewPurchaseOption(purchaseTitle ?: title, productIdentifier, collectionId, purchaseInfo)
        }

        @JvmStatic
        fun optionWithDuration(title: String?, productIdentifier: String?, collectionId: String?, summary: String?): TWXNewPurchaseOption {
            // Takes title and summary as given, with no fallback.
            return TWXNewPurchaseOption(title, productIdentifier, collectionId, summary)
        }
    }
}
