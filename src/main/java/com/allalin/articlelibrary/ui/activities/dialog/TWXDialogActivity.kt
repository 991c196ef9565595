/*
 * Runs the dialog screens as fragments in the dialog_content container. onCreate copies the intent
 * extras into fields and shows the start screen only on a fresh start. switchFragment swaps
 * screens onto the back stack. Back and the up arrow pop that stack. On the start screen, back
 * finishes through TWXActivityKit with the stored back action.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.dialog.fragments.TWXEntitlementsFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragments.TWXPaywallFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragments.TWXReportProblemFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragments.TWXSettingsFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragments.TWXWebViewFragment
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

/**
 * Hosts the dialog screens, chosen by ARG_START_FRAGMENT_ID: 0 settings, 1 report a problem,
 * 2 entitlements sign-in, 4 paywall, 5 web view. Leaving the first screen finishes with the
 * message of default_back_action (2 closable, 3 not closable).
 */
class TWXDialogActivity : AppCompatActivity(), TWXFragmentSwitcher {

    /**
     * Read from the intent in onCreate; each is null when its extra is absent.
     */
    var project: TWXProject? = null
    var collection: TWXCollection? = null
    var contentItem: TWXContentItem? = null
    var paywallType = 0
    /**
     * Defaults to 2 when the intent has no default_back_action.
     */
    private var defaultBackAction = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")
        contentItem = intent.getParcelableExtra("contentItem")
        paywallType = intent.getIntExtra("paywall_type", 0)
        defaultBackAction = intent.getIntExtra("default_back_action", 2)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation, the fragment manager restores the screen it showed; adding the start
        // screen again would put a second one on top.
        if (savedInstanceState == null) {
            val start = intent.getIntExtra("ARG_START_FRAGMENT_ID", 0)
            // The start screen is not put on the back stack, so back from it reaches the finishing
            // branch.
            supportFragmentManager.beginTransaction().replace(R.id.dialog_content, fragmentFor(start, null)).commit()
        }
    }

    override fun switchFragment(index: Int, tag: String, args: Bundle?) {
        // The tag names both the fragment and its back-stack entry.
        supportFragmentManager.beginTransaction()
            .replace(R.id.dialog_content, fragmentFor(index, args), tag)
            .addToBackStack(tag)
            .commit()
    }

    private fun fragmentFor(index: Int, args: Bundle?): Fragment {
        // Any other index, including 0 and 3, gives the settings screen.
        val fragment = when (index) {
            1 -> TWXReportProblemFragment()
            2 -> TWXEntitlementsFragment()
            4 -> TWXPaywallFragment()
            5 -> TWXWebViewFragment()
            else -> TWXSettingsFragment()
        }
        // The start screen gets null arguments; only switched screens get args.
        fragment.arguments = args
        return fragment
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow behaves exactly like back.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            // Returns to the screen shown before the last switch.
            supportFragmentManager.popBackStack()
        } else {
            TWXActivityKit.finishWithMessage(defaultBackAction, this)
        }
    }
}
