/*
 * Connects a paywall view model to the paywall views by hand. Setting viewModel registers one
 * change callback on six of its observables and wires four buttons to view-model actions; bindAll
 * then copies the model's values onto the views. Any change to an observed property posts a full
 * bindAll to the root's message queue, so every view is refreshed together and not just the
 * changed one. The four purchase lists are emptied and rebuilt on each pass.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.databinding.Observable
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXPaywallViewModel

/** Binding of fragment_paywall (written as the data-binding compiler would): wires the paywall view model to its views. */
class FragmentPaywallBinding private constructor(val root: View) {

    val paywallLoading: ProgressBar = root.findViewById(R.id.paywall_loading)
    val paywallError: TextView = root.findViewById(R.id.paywall_error)
    val paywallSubscribeHeader: TextView = root.findViewById(R.id.paywall_subscribe_header)
    val paywallSubscribeItems: LinearLayout = root.findViewById(R.id.paywall_subscribe_items)
    val paywallSubscribeMissingItems: LinearLayout = root.findViewById(R.id.paywall_subscribe_missing_items)
    val paywallBuyHeader: TextView = root.findViewById(R.id.paywall_buy_header)
    val paywallBuyItems: LinearLayout = root.findViewById(R.id.paywall_buy_items)
    val paywallBuyMissingItems: LinearLayout = root.findViewById(R.id.paywall_buy_missing_items)
    val paywallRestore: Button = root.findViewById(R.id.paywall_restore)
    val paywallEntitlementsDescription: TextView = root.findViewById(R.id.paywall_entitlements_description)
    val paywallEntitlements: Button = root.findViewById(R.id.paywall_entitlements)
    val paywallPrivacy: Button = root.findViewById(R.id.paywall_privacy)
    val paywallSettings: Button = root.findViewById(R.id.paywall_settings)

    private val changed = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            // Posting runs the rebind on the UI thread whatever thread changed the observable;
            // each change in a burst posts its own full rebind.
            root.post { bindAll() }
        }
    }

    var viewModel: TWXPaywallViewModel? = null
        set(value) {
            // The callback comes off the old model first, so a replaced model's changes no longer
            // redraw these views.
            field?.let { observed(it).forEach { o -> o.removeOnPropertyChangedCallback(changed) } }
            field = value
            if (value != null) {
                observed(value).forEach { it.addOnPropertyChangedCallback(changed) }
                paywallRestore.setOnClickListener { value.onRestorePurchases() }
                paywallEntitlements.setOnClickListener { value.onClickEntitlements(it) }
                paywallPrivacy.setOnClickListener { value.goToPrivacyPolicy() }
                paywallSettings.setOnClickListener { value.goToSettings() }
            }
            // Runs at once so the views show the new model without waiting for a change; with a
            // null model it returns at once and the views keep what they showed.
            bindAll()
        }

    /**
     * The six observables whose changes trigger a rebind; the titles, description and click
     * handler read in bindAll are not among them and show new values only at the next rebind.
     */
    private fun observed(vm: TWXPaywallViewModel): List<Observable> =
        listOf(vm.project, vm.purchaseOptions, vm.purchaseError, vm.isLoading, vm.hasBuyPurchases, vm.hasSubPurchases)

    private fun show(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun bindAll() {
        val vm = viewModel ?: return
        show(paywallLoading, vm.isLoading.get())
        paywallError.text = vm.purchaseError.get()
        // The error text is hidden when it is null or empty.
        show(paywallError, !vm.purchaseError.get().isNullOrEmpty())
        show(paywallSubscribeHeader, vm.hasSubPurchases.get())
        show(paywallBuyHeader, vm.hasBuyPurchases.get())
        // Restore is shown whenever either header is, that is when there is any subscription or
        // one-off purchase.
        show(paywallRestore, vm.hasSubPurchases.get() || vm.hasBuyPurchases.get())
        // A null privacy title leaves the button's existing text in place.
        vm.privacyPolicyTitle?.let { paywallPrivacy.text = it }
        paywallEntitlements.text = vm.entitlementsTitle
        show(paywallEntitlements, vm.entitlementsTitle != null)
        paywallEntitlementsDescription.text = vm.entitlementsDescription
        show(paywallEntitlementsDescription, vm.entitlementsDescription != null)
        // A copy of the list, so all four passes below work from the same snapshot; a null list
        // stays null.
        val options = vm.purchaseOptions.get()?.let { ArrayList(it) }
        val click = vm.onPurchaseOptionsClicked
        for ((layout, type) in listOf(paywallSubscribeItems to "subscribe", paywallSubscribeMissingItems to "not-in-store-subscribe",
                paywallBuyItems to "buy", paywallBuyMissingItems to "not-in-store-buy")) {
            // Each container is emptied and refilled by addItems, which gets the options, the
            // click handler and that container's type string, e.g. "not-in-store-buy" for the buy
            // items missing from the store.
            layout.removeAllViews()
            TWXPaywallViewModel.addItems(layout, options, click, type)
        }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentPaywallBinding {
            // Unlike the other bindings, attaching is left to the inflater; with attachToParent
            // true and a parent, inflate returns the parent, so root is the parent and the views
            // are looked up inside it.
            return FragmentPaywallBinding(inflater.inflate(R.layout.fragment_paywall, parent, attachToParent))
        }
    }
}
