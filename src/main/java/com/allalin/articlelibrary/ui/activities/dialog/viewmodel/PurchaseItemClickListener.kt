/*
 * Binds one purchase option to a row's click, so a tap hands that option to the paywall's
 * callback.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.view.View
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption

/** Reports the option of a tapped paywall row. */
class PurchaseItemClickListener(
    private val callback: TWXCallbackWithResult<TWXNewPurchaseOption>?,
    private val option: TWXNewPurchaseOption
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // With a null callback the click does nothing.
        callback?.callback(option)
    }
}
