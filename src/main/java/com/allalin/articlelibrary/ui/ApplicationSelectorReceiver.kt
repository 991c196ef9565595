package com.allalin.articlelibrary.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

/**
 * This returns the app that was selected in the share pop up.
 */
class ApplicationSelectorReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // get all keys
        val keySet = intent.extras!!.keySet()

        // loop through all keys
        for (key in keySet) {

            // get the chosen component
            val name = intent.extras!!.get(key) as ComponentName?

            try{
                // get package manager and try to get app name / label, from package name
                val packageManager = context.packageManager
                // A null component makes this throw, and the general catch below only logs it.
                val packageName = name!!.packageName
                val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val applicationName = packageManager.getApplicationLabel(appInfo).toString()

                // track the social share, with application name
                val instance = TWXNewAnalyticsService.getInstance(context)
                // When no analytics instance is available, the share is silently not tracked.
                instance?.trackSocialShare(applicationName)

            }catch (e: PackageManager.NameNotFoundException){
                // try tracking social share with package name
                val instance = TWXNewAnalyticsService.getInstance(context)
                // The package could not be looked up, so the package name is recorded instead of
                // the label.
                instance?.trackSocialShare(name!!.packageName)

            }catch (e: Exception){
                TWXLogger.error("Unable to track social share: " + e.message)
            }
        }
    }

}
