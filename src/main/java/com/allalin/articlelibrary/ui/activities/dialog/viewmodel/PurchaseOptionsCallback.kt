/*
 * Relays a paywall click to TWXActivityKit.finishWithMessage with message code 1, passing the
 * activity, collection and item read from the owner's viewModel.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.kits.TWXActivityKit

//
// Classes necessary for paywall clicks
//

class PurchaseOptionsCallback(
    private val owner: PurchaseOptionsClicked
): TWXCallback {

    // Implemented Callback

        override fun callback() {
            TWXActivityKit.finishWithMessage(
                1,
                owner.viewModel.activity,
                owner.viewModel.collection,
                owner.viewModel.item
            )
        }
    }
