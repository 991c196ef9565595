/*
 * Sends a problem report to the distribution API. It builds a translated subject, picks the
 * project's support address or a fallback, and resolves an app key. It attaches the logger's
 * accumulated text and enqueues the request, with the caller's callback wrapped in TWXCallback.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.categories.TWXString

import kotlin.jvm.JvmStatic

object ReportProblemCalls : TWXRetrofitBase() {

    @JvmStatic
    fun reportAProblem(context: Context?, project: TWXProject?, email: String?, reportText: String?, ticketId: String?, callback: TWXRetroCallback<Void>?) {
        val sendReportMessageTitle = TWXTranslationKit.translate(context!!, R.string.report_a_problem_email_subject)
        val supportEmail = project?.supportEmail ?: "supportlog@vendor.example"
        // The project's own id takes priority over the app-wide application id, and the result may
        // still be null or empty.
        val appKey: String? = project?.id ?: TWXReaderSettings.applicationId()

        val baseValues = getBaseValues(context).toMutableMap()

        // The key goes into the base values only when it is non-empty, but it is passed to
        // getDistributionApi either way.
        if (!appKey.isNullOrEmpty()) {
            baseValues["app_key"] = appKey
        }

        val api = getDistributionApi(context, appKey, true)!!
        // A null email, report text or log text becomes a safe string via
        // TWXString.safeEmptyString. The subject is the bracketed full app name, a space, then the
        // translated title, e.g. "[Name] " followed by the title.
        val call =
            api.reportAProblem(
                baseValues,
                supportEmail,
                TWXString.safeEmptyString(email),
                TWXString.safeEmptyString(reportText),
                TWXString.safeEmptyString(TWXLogger.getLogText()),
                "1",
                ticketId,
                "[" + TWXReaderSettings.fullAppName(context) + "] " + sendReportMessageTitle
            )
        // The request runs asynchronously and its outcome reaches the caller through TWXCallback;
        // if the API returns no call, nothing is sent and the callback is never invoked.
        call?.enqueue(TWXCallback(callback))
    }
}
