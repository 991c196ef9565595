/*
 * Asks the user to confirm closing the project. OK finishes the activity and stops offline
 * downloads, and Cancel requests the project configuration again with the reload flag set.
 */
package com.allalin.articlelibrary.ui.activities

import android.view.View
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.TWXAlerter

internal class ViewPopupCloseClickListener(private val activity: TWXProjectActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Until the dialog is answered, this keeps ProjectConfigurationCallback from loading the
        // project or raising another error popup.
        activity.isCloseButtonClicked = true
        TWXAlerter.showOkCancel("", activity.resources.getString(R.string.close_project_text), activity.context, activity.resources.getString(R.string.fx_string_ok), activity.resources.getString(R.string.cancel),
            object : TWXCallbackCompletion {
                override fun complete(result: String?) {
                    activity.isCloseButtonClicked = false
                    if (result == "OK") {
                        if (activity.context != null) {
                            TWXActivityKit.finishWithMessage(2, activity.context!!)
                            activity.stopDownloadingOffline()
                        }
                    } else {
                        // Unlike LoadingCloseClickListener, Cancel here restarts from the
                        // configuration step instead of calling loadProject directly.
                        activity.loadProjectConfiguration(true)
                    }
                }
            })
    }
}
