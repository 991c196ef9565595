/*
 * One Gson with default settings, built once and handed to every caller.
 */
package com.allalin.articlelibrary.kits

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** The app's shared Gson. */
object TWXGsonKit {
    private val gson: Gson = GsonBuilder().create()

    @JvmStatic
    fun getGson(): Gson = gson
}
