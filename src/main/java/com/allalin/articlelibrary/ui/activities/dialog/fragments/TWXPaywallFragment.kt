/*
 * Inflates the paywall layout with data binding and gives it a TWXPaywallViewModel built from the
 * dialog activity's project, collection, content item and paywall type. The binding is held only
 * between onCreateView and onDestroyView. The view model is detached from it when the view goes
 * away.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.databinding.FragmentPaywallBinding
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXPaywallViewModel

/** Dialog screen 4: the paywall, with its options and prices from the store. */
class TWXPaywallFragment : Fragment() {

    /**
     * Non-null only while the fragment's view exists.
     */
    private var binding: FragmentPaywallBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialog = requireActivity() as TWXDialogActivity
        dialog.setTitle(R.string.paywall_title)
        val binding = FragmentPaywallBinding.inflate(inflater, container, false)
        binding.viewModel = TWXPaywallViewModel(dialog.project!!, dialog.collection, dialog.contentItem,
            dialog.paywallType, true, dialog, this, dialog)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        // Clearing the variable before dropping the binding detaches the view model, which holds
        // the activity and this fragment, from the destroyed views.
        binding?.viewModel = null
        binding = null
        super.onDestroyView()
    }
}
