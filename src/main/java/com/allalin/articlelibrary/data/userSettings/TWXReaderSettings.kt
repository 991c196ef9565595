package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.os.Build
import android.os.StatFs
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.kits.TWXColorKit
import org.json.JSONObject

/**
 * The app's build settings, read from res/raw/twx_settings.json (application and project ids, server URLs, modes),
 * plus the few reader values the app sets while it runs.
 */
object TWXReaderSettings {
    private const val PREFS = "twx_reader_settings"
    @Volatile
    private var settings: JSONObject? = null
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var countryCode: String? = null

    /** Loads the settings file; the application calls it first, calls with a context call it as well. */
    @JvmStatic
    fun init(context: Context) {
        if (appContext == null || context is android.app.Application) appContext = context.applicationContext ?: context
        if (settings != null) return
        synchronized(this) {
            if (settings != null) return
            settings = context.resources.openRawResource(R.raw.twx_settings).bufferedReader().use { JSONObject(it.readText()) }
        }
    }

    private fun json(context: Context? = null): JSONObject {
        if (settings == null && context != null) init(context)
        return settings ?: throw IllegalStateException("TWXReaderSettings.init(context) was not called")
    }

    /** A value of the settings file, or null. */
    @JvmStatic
    fun value(key: String): String? = json().optString(key, "").ifEmpty { null }

    @JvmStatic
    fun applicationId(): String = json().getString("application_id")

    @JvmStatic
    fun projectId(): String = json().getString("project_id")

    /** Base URL of the reader API, ending with "/". */
    @JvmStatic
    fun apiBaseUrl(): String = json().getString("api_base_url")

    /** Base URL of the new analytics API, ending with "/". */
    @JvmStatic
    fun newAnalyticsApiUrl(): String = json().getString("new_analytics_api_url")

    @JvmStatic
    fun twixlVersion(): String = json().getString("reader_version")

    @JvmStatic
    fun isReviewerMode(): Boolean = json().optBoolean("reviewer_mode", false)

    @JvmStatic
    fun isScannedApp(): Boolean = json().optBoolean("scanned_app", false)

    /** Whether unpublished articles are shown: the reader's choice if made, else the settings file. */
    @JvmStatic
    fun includeUnpublishedArticles(): Boolean =
        prefs()?.takeIf { it.contains("include_unpublished_articles") }?.getBoolean("include_unpublished_articles", false)
            ?: json().optBoolean("include_unpublished_articles", false)

    @JvmStatic
    fun setIncludeUnpublishedArticles(include: Boolean) {
        prefs()?.edit()?.putBoolean("include_unpublished_articles", include)?.apply()
    }

    @JvmStatic
    fun navBarForegroundColor(): Int = TWXColorKit.parseColor(json().optString("nav_bar_foreground_color", "#000000"))

    @JvmStatic
    fun navBarTintColor(): Int = TWXColorKit.parseColor(json().optString("nav_bar_tint_color", "#000000"))

    /** Free bytes on the app's storage, capped by the settings' max_free_space when that is above 0. */
    @JvmStatic
    fun maxFreeSpace(context: Context?): Long {
        if (context == null) return 0
        val free = StatFs(context.filesDir.absolutePath).availableBytes
        val max = json(context).optLong("max_free_space", 0)
        return if (max > 0) minOf(max, free) else free
    }

    @JvmStatic
    fun appIdentifier(context: Context?): String = context?.packageName ?: ""

    @JvmStatic
    fun appVersion(context: Context?): String {
        val name = try {
            context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
        } catch (e: Exception) {
            null
        }
        return if (name.isNullOrEmpty()) json(context).optString("app_version", "1.0.0") else name
    }

    @JvmStatic
    fun fullAppName(context: Context?): String? {
        if (context == null) return null
        return context.applicationInfo.loadLabel(context.packageManager).toString() + " " + appVersion(context)
    }

    @JvmStatic
    fun androidApiVersion(): String = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()

    @JvmStatic
    fun getCountryCode(): String? = countryCode ?: prefs()?.getString("country_code", null)

    @JvmStatic
    fun setCountryCode(code: String) {
        countryCode = code.trim('"')
        prefs()?.edit()?.putString("country_code", countryCode)?.apply()
    }

    private fun prefs() = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
