/*
 * Asks the user to confirm closing the project while it loads. OK finishes the activity and stops
 * any offline download, and Cancel resumes loading.
 */
package com.allalin.articlelibrary.ui.activities

import android.view.View
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.TWXAlerter

internal class LoadingCloseClickListener(private val activity: TWXProjectActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Set before the dialog opens so that the network callback in ProjectConfigurationCallback
        // neither loads the project nor shows an error popup while the user decides.
        activity.isCloseButtonClicked = true
        TWXAlerter.showOkCancel("", activity.resources.getString(R.string.close_project_text), activity.context, activity.resources.getString(R.string.fx_string_ok), activity.resources.getString(R.string.cancel),
            object : TWXCallbackCompletion {
                override fun complete(result: String?) {
                    activity.isCloseButtonClicked = false
                    // Any result other than "OK", null included, is handled as Cancel.
                    if (result == "OK") {
                        if (activity.context != null) {
                            TWXActivityKit.finishWithMessage(2, activity.context!!)
                            if (TWXProjectActivity.project != null) activity.stopDownloadingOffline()
                        }
                    } else {
                        activity.loadProject(false)
                    }
                }
            })
    }
}
