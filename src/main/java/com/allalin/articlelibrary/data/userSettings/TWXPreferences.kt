package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.content.SharedPreferences

/** The reader's own values, kept in SharedPreferences. */
object TWXPreferences {
    private const val PREFS = "twx_preferences"
    private const val PURCHASES = "registered_purchases"
    private const val PUSH_TOKEN = "push_notification_token"
    private const val SEND_ANALYTICS = "send_analytics_data"
    private const val PREVIEW_PUBLICATION = "preview_publication"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Stores a product id that the server has registered as purchased. */
    @JvmStatic
    @Synchronized
    fun registerPurchase(productIdentifier: String?, context: Context) {
        if (productIdentifier == null) return
        val ids = HashSet(prefs(context).getStringSet(PURCHASES, emptySet())!!)
        ids.add(productIdentifier)
        prefs(context).edit().putStringSet(PURCHASES, ids).apply()
    }

    @JvmStatic
    fun registeredPurchases(context: Context): Set<String> = prefs(context).getStringSet(PURCHASES, emptySet())!!.toSet()

    @JvmStatic
    fun setPushNotificationToken(token: String?, context: Context) {
        prefs(context).edit().putString(PUSH_TOKEN, token).apply()
    }

    @JvmStatic
    fun getPushNotificationToken(context: Context): String? = prefs(context).getString(PUSH_TOKEN, null)

    /** The reader's analytics opt-in; on unless turned off. */
    @JvmStatic
    fun sendAnalyticsData(context: Context?): Boolean = context == null || prefs(context).getBoolean(SEND_ANALYTICS, true)

    @JvmStatic
    fun setSendAnalyticsData(send: Boolean, context: Context) {
        prefs(context).edit().putBoolean(SEND_ANALYTICS, send).apply()
    }

    /** Whether the open project is a preview publication (opened for a preview, not the app's own). */
    @JvmStatic
    fun isTwixlPreviewPublication(context: Context): Boolean = prefs(context).getBoolean(PREVIEW_PUBLICATION, false)
}
