/*
 * Starts a resource download job for one project and, separately, builds the request parameters
 * for the application call before handing them to a subscription lookup. Two flags, appHasLoaded
 * and resourceHasLoaded, decide when the outcome is reported, and appAndResourceReady reports only
 * once both are true. The resource listener keeps only the first resource error, and that error
 * turns the report into a failure.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity

import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.models.IProjectResourcesDownloadListener
import com.allalin.articlelibrary.data.purchase.TWXGetSubscriptionsInfo
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ApplicationLoader(
    private val callback: TWXRetroCallback<*>?,
    val activity: Activity?,
    val projectId: String?,
    val useCache: Boolean,
    val entitlementsToken: String
) : Runnable {
    /**
     * This class never sets the flag itself, so the result is only reported once code outside this
     * class sets it to true.
     */
    var appHasLoaded = false
    /**
     * Passed to callback.onResponse when no error was recorded.
     */
    var code = 0
    var throwable: Throwable? = null
    private var resourceHasLoaded = false

    // Reports to the callback on the main thread once both the application data and the resources are ready.
    internal fun appAndResourceReady() {
        // The flags are checked inside the coroutine, so the check and any callback both run on
        // the main thread; every call made while both flags are true reports again.
        CoroutineScope(Dispatchers.Main).launch {
            if (resourceHasLoaded && appHasLoaded) {
                if (callback != null) {
                    if (throwable == null) {
                        callback.onResponse(code, null)
                    } else {
                        callback.onFailure(throwable)
                    }
                }
            }
        }
    }

    override fun run() {
        // Both activity and projectId must be non-null or the !! throws; if getJobManager returns
        // null, no job is added and resourceHasLoaded stays false.
        TWXDownloadManager.getJobManager(activity!!)?.addResourceJob(projectId!!, object : IProjectResourcesDownloadListener {
            override fun onError(responseCode: Int, e: Throwable?) {
                // Keeps the first error, so a later error cannot replace it.
                if (throwable == null) {
                    throwable = e
                }
                resourceHasLoaded = true
                appAndResourceReady()
            }

            override fun onProgress(progress: Int) {
                // Progress below 100 is ignored; only completion counts as loaded.
                if (progress == 100) {
                    resourceHasLoaded = true
                    appAndResourceReady()
                }
            }

            override fun onNothingChanged() {
                resourceHasLoaded = true
                appAndResourceReady()
            }
        })

        // The base values are cast to a mutable HashMap so custom variables can be added, each
        // under a "custom_" prefix, for example key "theme" becomes "custom_theme".
        @Suppress("UNCHECKED_CAST")
        val map = TWXRetrofitBase.getBaseValues(activity) as HashMap<String, String?>

        TWXCustomVars.getInstance().all(activity, projectId!!).forEach {
            map["custom_${it.key}"] = it.value
        }

        TWXGetSubscriptionsInfo(ApplicationRunCallback(this, map), activity).start()
    }
}
