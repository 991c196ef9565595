/*
 * Shows one purchase option: setting purchaseOption writes its title, summary and price into three
 * text views found by id when the binding is built. A null option clears the title and summary,
 * hides the summary and shows the not-in-store text as the price.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption

/** Binding of layout_paywall_item (written as the data-binding compiler would): shows one purchase option. */
class LayoutPaywallItemBinding private constructor(val root: LinearLayout) {

    val paywallItemTitle: TextView = root.findViewById(R.id.paywall_item_title)
    val paywallItemSummary: TextView = root.findViewById(R.id.paywall_item_summary)
    val paywallItemPrice: TextView = root.findViewById(R.id.paywall_item_price)

    var purchaseOption: TWXNewPurchaseOption? = null
        set(value) {
            field = value
            paywallItemTitle.text = value?.title
            paywallItemSummary.text = value?.summary
            // GONE rather than INVISIBLE, so an empty or missing summary takes no room in the row.
            paywallItemSummary.visibility = if (value?.summary.isNullOrEmpty()) View.GONE else View.VISIBLE
            // A null price, or a null option, shows the paywall_not_in_store string instead.
            paywallItemPrice.text = value?.price ?: root.context.getString(R.string.paywall_not_in_store)
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutPaywallItemBinding {
            // With attachToParent true, inflate returns the parent, so the cast then needs the
            // parent to be a LinearLayout and root is the parent.
            return LayoutPaywallItemBinding(inflater.inflate(R.layout.layout_paywall_item, parent, attachToParent) as LinearLayout)
        }
    }
}
