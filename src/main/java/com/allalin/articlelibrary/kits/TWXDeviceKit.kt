/*
 * Reads facts about the device from the build constants, resources and system services, fresh on
 * each call. The exception is getUUID: it makes a random id on its first call and keeps it in
 * private shared preferences, so later calls return the same id. Screen sizes come back in dp, and
 * the device type, orientation and UI style come back as fixed strings.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.util.TypedValue
import androidx.core.app.NotificationManagerCompat
import java.util.UUID

/** Facts about the device: id, model, screen, network, telephony. */
object TWXDeviceKit {
    private const val PREFS = "twx_device"
    private const val UUID_KEY = "device_uuid"

    /** A stable id for this installation, made once and kept. */
    @JvmStatic
    @Synchronized
    fun getUUID(context: Context): String {
        // Synchronized, so two first calls cannot each create and save a different id; once apply
        // has run, later reads in this process see the saved id even before it reaches the disk.
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(UUID_KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(UUID_KEY, it).apply()
        }
    }

    @JvmStatic
    fun deviceModel(context: Context): String = Build.MANUFACTURER + " " + Build.MODEL

    @JvmStatic
    fun twxDeviceModel(): String = Build.MODEL

    /**
     * smallestScreenWidthDp does not change with rotation; e.g. 411 gives "phone" and 800 gives
     * "tablet".
     */
    @JvmStatic
    fun twxDeviceType(context: Context): String =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

    @JvmStatic
    fun getDensity(context: Context): Float = context.resources.displayMetrics.density

    @JvmStatic
    fun getScreenWidthPortraitAsScaledPixels(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // The shorter side divided by density and truncated: 1080x2400 px at density 2.625 gives
        // 411.
        return (minOf(metrics.widthPixels, metrics.heightPixels) / metrics.density).toInt()
    }

    @JvmStatic
    fun getScreenHeightPortraitAsScaledPixels(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // The longer side in the same way: 2400 / 2.625 gives 914.
        return (maxOf(metrics.widthPixels, metrics.heightPixels) / metrics.density).toInt()
    }

    @JvmStatic
    fun deviceOrientation(context: Context): String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    @JvmStatic
    fun isNotificationEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Only the night bits of uiMode are compared; "dark" needs night mode to be on, and any other
     * state gives "light".
     */
    @JvmStatic
    fun twixlUiStyle(context: Context): String =
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"

    /** Height of the action bar in dp (unscaled; TWXPixelKit scales it). */
    @JvmStatic
    fun getActionBarHeight(context: Context): Float {
        val tv = TypedValue()
        // The attribute is resolved to whole pixels, then divided by density: 147 px at 2.625
        // gives 56.
        if (context.theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics) / getDensity(context)
        }
        // The value used when the theme does not define actionBarSize.
        return 56f
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isInternetAvailable(context: Context): Boolean {
        // No connectivity service or no active network both give false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isTelephonyEnabled(context: Context): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
}
