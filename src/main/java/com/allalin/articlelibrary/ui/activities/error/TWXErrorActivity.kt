/*
 * Shows the error message from the starting intent on a full-screen layout. When the intent asks
 * for it, a button also opens the report-a-problem screen for the current project. The message may
 * be a JSON object, in which case its "error" field is shown instead.
 */
package com.allalin.articlelibrary.ui.activities.error

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import org.json.JSONObject

/** Full-screen error (invalid app key, not licensed...), optionally with a "report a problem" button. */
class TWXErrorActivity : TWXBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        setOptionActionBar(false, getString(R.string.error_title))
        // The extra key is spelled "errorMesssage"; senders must use the same spelling or the text
        // stays empty.
        var message = intent.getStringExtra("errorMesssage")
        if (intent.getBooleanExtra("com.twixl.ALLOW_JSON_ERROR_MESSAGE", false) && message != null) {
            // For {"error":"Not licensed"} the text becomes Not licensed. JSON without "error"
            // keeps the whole string, and text that is not a JSON object falls into the catch and
            // stays as it came.
            message = try {
                JSONObject(message).optString("error", message)
            } catch (e: Exception) {
                message
            }
        }
        findViewById<TextView>(R.id.txtErrorMessage).text = message ?: ""
        val reportButton = findViewById<Button>(R.id.btnReportProblem)
        if (intent.getBooleanExtra("com.twixl.SHOW_REPORT_A_PROBLEM", false)) {
            reportButton.visibility = View.VISIBLE
            reportButton.setOnClickListener {
                // Reads the static TWXProjectActivity.project at tap time, not a project carried
                // by this intent.
                TWXNavigator.navigateToReportAProblemForProject(TWXProjectActivity.project, null, null, this)
            }
        }
    }
}
