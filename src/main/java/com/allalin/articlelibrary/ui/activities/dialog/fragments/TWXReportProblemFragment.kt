/*
 * Lets the reader type an e-mail address and a problem description, and sends both with the dialog
 * activity's project through ReportProblemCalls. On success a message is shown, and the dialog
 * activity is finished through TWXActivityKit only after the reader dismisses it. On failure an
 * error alert appears and the send button is enabled again.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ReportProblemCalls
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity

/** Dialog screen 1: sends the reader's problem report, with the app's log, to the server. */
class TWXReportProblemFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dialog = requireActivity() as TWXDialogActivity
        dialog.setTitle(R.string.report_a_problem_email_subject)
        val view = inflater.inflate(R.layout.fragment_report_problem, container, false)
        val email = view.findViewById<EditText>(R.id.report_problem_email)
        val text = view.findViewById<EditText>(R.id.report_problem_text)
        val send = view.findViewById<View>(R.id.report_problem_send)
        send.setOnClickListener {
            // The button stays disabled until the call answers, so one tap sends one report.
            // onFailure enables it again; success leaves it off because the screen closes.
            send.isEnabled = false
            // Both fields are read at tap time and sent as typed, even when empty. The project is
            // passed without a null check, unlike the screens that read it with !!.
            ReportProblemCalls.reportAProblem(dialog, dialog.project, email.text.toString(), text.text.toString(), null,
                object : TWXRetroCallback<Void>() {
                    override fun onResponse(code: Int, objectT: Void?) {
                        // The finish waits inside the alert's callback, so the reader sees the
                        // confirmation before the dialog closes.
                        TWXAlerter.showMessage(R.string.report_problem_sent, dialog, object : TWXCallback {
                            override fun callback() {
                                TWXActivityKit.finishWithMessage(2, dialog)
                            }
                        })
                    }

                    override fun onFailure(t: Throwable?) {
                        send.isEnabled = true
                        TWXAlerter.showError(t?.message, dialog)
                    }
                })
        }
        return view
    }
}
