package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.android.billingclient.api.BillingClient
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.ui.TWXAlerter

/**
 * A tapped paywall option: an option that is not in the store can't be bought, so an alert tells it
 * and closes the paywall; any other option starts the store's purchase flow.
 */
class PurchaseOptionsClicked(val viewModel: TWXPaywallViewModel) : TWXCallbackWithResult<TWXNewPurchaseOption> {

    override fun callback(result: TWXNewPurchaseOption?) {
        val option = result ?: return
        if (option.type == 3 || option.type == 4) {
            TWXAlerter.showError(viewModel.getErrorMessage(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), viewModel.activity, PurchaseOptionsCallback(this))
        } else {
            viewModel.purchaseError.set(null)
            TWXPurchaseRepository().buyItem(viewModel.activity, viewModel, option)
        }
    }
}
