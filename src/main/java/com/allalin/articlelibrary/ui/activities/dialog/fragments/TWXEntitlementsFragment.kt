/*
 * Shows a sign-in form built from the dialog activity's project and posts the typed username and
 * password to the server on a new thread through SignInRunnable. The two fields are encoded as
 * query parameters with Uri.Builder. On success the dialog activity is closed through
 * TWXActivityKit on the UI thread. On failure the button is enabled again and the error text is
 * shown.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.SignInRunnable
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity

/** Dialog screen 2: signs the reader in to the entitlement server; the token is kept with the project. */
class TWXEntitlementsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws ClassCastException if any other activity hosts this fragment. The
        // project (and, at tap time, the collection) is read with !!, so the dialog activity must
        // have both set before this screen opens.
        val dialog = requireActivity() as TWXDialogActivity
        dialog.setTitle(R.string.entitlements_sign_in)
        val view = inflater.inflate(R.layout.fragment_entitlements, container, false)
        val project = dialog.project!!
        view.findViewById<TextView>(R.id.entitlements_description).text = project.entitlementsLoginDescription
        val username = view.findViewById<EditText>(R.id.entitlements_username)
        val password = view.findViewById<EditText>(R.id.entitlements_password)
        val error = view.findViewById<TextView>(R.id.entitlements_error)
        val signIn = view.findViewById<View>(R.id.entitlements_sign_in)
        signIn.setOnClickListener {
            // Disabling the button before the request keeps repeated taps from starting more
            // sign-in threads; only onFailure turns it back on.
            signIn.isEnabled = false
            error.visibility = View.GONE
            // Uri.Builder percent-encodes each value, so an "&" or "=" typed in a field stays
            // inside that value instead of splitting the form into extra parameters.
            val form = Uri.Builder()
                .appendQueryParameter("username", username.text.toString())
                .appendQueryParameter("password_value", password.text.toString())
                .build()
            Thread(SignInRunnable(dialog, form, project, dialog.collection!!, object : TWXRetroCallback<Any?>() {
                override fun onResponse(code: Int, objectT: Any?) {
                    // runOnUiThread posts the close to the main thread, or runs it at once when
                    // the callback is already on it.
                    dialog.runOnUiThread { TWXActivityKit.finishWithMessage(1, dialog, dialog.collection, dialog.contentItem) }
                }

                override fun onFailure(t: Throwable?) {
                    signIn.isEnabled = true
                    // A null throwable or message leaves the error text empty while the view is
                    // still made visible.
                    error.text = t?.message
                    error.visibility = View.VISIBLE
                }
            })).start()
        }
        return view
    }
}
