/*
 * Builds the dialog's settings screen. It shows the app version, binds the analytics switch to
 * TWXPreferences, and wires rows that switch the dialog activity to other screens by index and
 * tag. The sign-in row and the privacy row appear only when the project data allows them. The
 * privacy URL travels to the web view screen in a Bundle under "url.webview", the key
 * TWXWebViewFragment reads.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity

/** Dialog screen 0: the app's version, sending analytics, sign-in, report a problem and the privacy policy. */
class TWXSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialog = requireActivity() as TWXDialogActivity
        dialog.setTitle(R.string.settings_title)
        val view = inflater.inflate(R.layout.fragment_dialog_settings, container, false)
        view.findViewById<TextView>(R.id.settings_version).text =
            getString(R.string.settings_version, TWXReaderSettings.appVersion(dialog))
        val analytics = view.findViewById<Switch>(R.id.settings_send_analytics)
        analytics.isChecked = TWXPreferences.sendAnalyticsData(dialog)
        // Each toggle is written straight to the preferences; there is no separate save step.
        analytics.setOnCheckedChangeListener { _, on -> TWXPreferences.setSendAnalyticsData(on, dialog) }
        val project = dialog.project
        val signIn = view.findViewById<View>(R.id.settings_entitlements)
        // The row appears only when all four conditions hold: a project, a collection, entitlement
        // support, and no token yet. Otherwise it keeps the layout's visibility and gets no click
        // listener.
        if (project != null && dialog.collection != null && project.supportsEntitlements() && !project.hasEntitlementToken()) {
            signIn.visibility = View.VISIBLE
            // Switches to screen 2 with the tag "login"; screen 1 with "to_report" and screen 5
            // with "to_webview" follow the same pattern below.
            signIn.setOnClickListener { dialog.switchFragment(2, "login", null) }
        }
        view.findViewById<View>(R.id.settings_report_problem).setOnClickListener { dialog.switchFragment(1, "to_report", null) }
        val privacy = view.findViewById<View>(R.id.settings_privacy)
        val url = project?.privacyPolicyUrl
        // Both a null and an empty URL hide the row.
        privacy.visibility = if (url.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The listener is attached even when the row is hidden, but a GONE view takes no taps, so
        // it only fires when a URL is present.
        privacy.setOnClickListener {
            dialog.switchFragment(5, "to_webview", Bundle().apply { putString("url.webview", url) })
        }
        return view
    }
}
