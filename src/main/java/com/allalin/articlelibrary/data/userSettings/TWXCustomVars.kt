package com.allalin.articlelibrary.data.userSettings

import android.content.Context

/** Custom variables of a project (kept per project in SharedPreferences), sent to the server with each project load. */
class TWXCustomVars private constructor() {

    fun all(context: Context?, projectId: String): Map<String, String?> {
        if (context == null) return emptyMap()
        return prefs(context, projectId).all.mapValues { it.value?.toString() }
    }

    private fun prefs(context: Context, projectId: String) =
        context.applicationContext.getSharedPreferences("twx_custom_vars_$projectId", Context.MODE_PRIVATE)

    companion object {
        private val instance = TWXCustomVars()

        @JvmStatic
        fun getInstance(): TWXCustomVars = instance
    }
}
