package com.allalin.articlelibrary.kits

import android.content.Context
import android.net.ConnectivityManager
import com.allalin.articlelibrary.kits.http.TWXHttpLogger
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient

/** HTTP clients (each with the [TWXHttpLogger]), the shared HTTP cache and the reachability check. */
object TWXHttpKit {
    private const val CACHE_SIZE = 50L * 1024 * 1024
    private var cache: Cache? = null

    @Synchronized
    private fun cache(context: Context): Cache {
        val dir = File(context.applicationContext.cacheDir, "http")
        return cache?.takeIf { it.directory() == dir } ?: Cache(dir, CACHE_SIZE).also { cache = it }
    }

    /** A client builder; [useCache] keeps answers in the HTTP cache, [followRedirects] follows redirects. */
    @JvmStatic
    fun getOkHttpClient(context: Context, useCache: Boolean, followRedirects: Boolean): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(followRedirects)
            .followSslRedirects(followRedirects)
            .addInterceptor(TWXHttpLogger(context))
        if (useCache) builder.cache(cache(context))
        return builder
    }

    /** Whether a network connection is up. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isReachable(context: Context): Boolean {
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
