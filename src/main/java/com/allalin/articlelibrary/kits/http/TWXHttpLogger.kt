/*
 * Checks connectivity, stamps a User-Agent, then times, logs and screens requests passing through
 * OkHttp as an interceptor. Before proceeding, requests on logged paths are rebuilt as a curl
 * command wrapped in a paw link and logged. After the response, 2xx and 3xx codes get a one-line
 * summary. Any other code logs the response and request bodies and becomes an IOException carrying
 * the response text. Password fields are stripped from logged request bodies.
 */
package com.allalin.articlelibrary.kits.http

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/** This Interceptor is responsible for handling client and server errors and logging network requests */
class TWXHttpLogger(context: Context) : Interceptor {
    /**
     * Only the application context is kept; it serves the reachability check, the error string and
     * the app version.
     */
    private val appContext = context.applicationContext

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // check if there is connectivity
        if (!TWXHttpKit.isReachable(appContext)) {
            // Throwing here means no network call is attempted, and the caller receives the
            // message from resources.
            throw IOException(appContext.resources.getString(R.string.error_no_network_connection))
        }

        val builder: Request.Builder = chain.request().newBuilder()
        // Removing first leaves exactly one User-Agent: library version, app version and SDK
        // level.
        builder.removeHeader("User-Agent")
        builder.addHeader(
            "User-Agent",
            "com.allalin.articlelibrary/" + TWXReaderSettings.twixlVersion() + " twixl/" + TWXReaderSettings.appVersion(appContext) + " android/" + Build.VERSION.SDK_INT
        )

        val request = builder.build()
        val method: String = request.method().uppercase(Locale.getDefault())
        val urlString: String = request.url().toString()
        // Decided once and reused: it gates the curl line and the 2xx/3xx lines, but the error
        // branch logs regardless of it.
        val printable = shouldLogRequest(request)
        if (printable) {
            val paw = arrayListOf<String?>(
                "curl",
                "-X",
                escapeForCommandLine(method),
                escapeForCommandLine(urlString)
            )
            // GET requests log only method and URL; other methods also get their headers and body
            // in the curl line, the body without its password.
            if (!method.equals("GET", ignoreCase = true)) {
                // All values of one header name are concatenated into a single -H argument of the
                // form name:values.
                for ((key, value) in request.headers().toMultimap()) {
                    val values = StringBuilder()
                    for (string in value) {
                        values.append(string)
                    }
                    paw.add(escapeForCommandLine("-H"))
                    paw.add(escapeForCommandLine("$key:$values"))
                }

                if (request.header("Content-Type") == null) {
                    paw.add(escapeForCommandLine("-H"))
                    paw.add(escapeForCommandLine("Content-Type: application/x-www-form-urlencoded; charset=utf-8"))
                }
                paw.add(escapeForCommandLine("-d"))
                paw.add(escapeForCommandLine(withoutPassword(bodyToString(request))))
            }

            val pawCurl = TextUtils.join(" ", paw)

            val pawUri = Uri.Builder()
                .scheme("paw")
                .authority("new.document")
                .appendPath("open")
                .appendQueryParameter("text", pawCurl)
                .appendQueryParameter("importer", "com.luckymarmot.PawExtensions.cURLImporter")
            val pawUrl = pawUri.build().toString()

            // Analytics submissions and problem reports are left out of the curl log but still get
            // their status line below.
            if (!urlString.lowercase(Locale.getDefault()).endsWith("/reader/3/analytics-submit") &&
                !urlString.lowercase(Locale.getDefault()).endsWith("/reader/3/report-a-problem")
            ) {
                TWXLogger.info("🐾 $pawUrl")
            }
        }

        // Timing spans chain.proceed, so it includes any later interceptors as well as the network
        // round trip.
        val t1 = System.nanoTime()
        val response: Response = chain.proceed(request)

        val t2 = System.nanoTime()
        val duration = TimeUnit.NANOSECONDS.toMillis(t2 - t1)
        val code = response.code()
        val body = response.body()!!
        val size =
            TWXFileKit.formattedFileSize(body.contentLength())
        when {
            code in 200..299 -> {
                if (printable) TWXLogger.info("✅ $method $urlString > $code, $size [${duration}ms]")
            }

            code in 300..399 -> {
                if (printable) TWXLogger.info("⚠️ $method $urlString > $code, $size [${duration}ms]")
            }

            else -> {
                // Reading the body as a string consumes it. In this branch the response is never
                // returned; its text becomes the log entry, with newlines shown as --, and the
                // IOException message.
                val rawResponse = response.body()!!.string()
                TWXLogger.info(
                    "💥 " + method + " " + urlString + " > " + code + ", " + size + " [" + duration + "ms] (" +
                            rawResponse.replace("\n", "--") + ")"
                )
                if (null != request.body()) {
                    val requestBody = bodyToString(request).replace("\n", "--")
                    TWXLogger.info("💥 REQUEST BODY:${withoutPassword(requestBody)}")
                }
                throw IOException(rawResponse)
            }

        }
        return response
    }

    private fun withoutPassword(requestBody: String): String {
        var sanitizedBody = requestBody
        // Example: a=1&password_value=x&b=2 gives fromPassword password_value=x&b=2 and ampersand
        // 16. That makes passwordValue password_value=x&, so the result is a=1&b=2.
        val passwordStart = requestBody.indexOf("password_value", 0)
        if (passwordStart >= 0) {
            val fromPassword = requestBody.substring(passwordStart)
            val ampersand = fromPassword.indexOf("&", 0)
            // without a following "&" the password value runs to the end of the body
            val passwordValue = if (ampersand >= 0) fromPassword.substring(0, ampersand + 1) else fromPassword
            sanitizedBody = requestBody.replace(passwordValue, "")
        }
        return sanitizedBody
    }

    private fun shouldLogRequest(request: Request): Boolean = with(request.url().encodedPath()) {
        // Tests the encoded URL path: paths starting /reader/3/download or /twixl-platform give
        // false and get no curl or success log.
        if (startsWith("/reader/3/download")) false else !startsWith("/twixl-platform")
    }

    companion object {
        private fun bodyToString(request: Request): String {
            return try {
                val copy = request.newBuilder().build()
                val buffer = Buffer()
                // The body is written into an in-memory buffer and decoded as UTF-8 (no body gives
                // ""); an IOException yields placeholder text instead.
                copy.body()?.writeTo(buffer)
                buffer.readUtf8()
            } catch (e: IOException) {
                "did not work"
            }
        }

        /**
         * A null passes through as null. Values with a quote, @, & or space are wrapped in double
         * quotes with inner quotes doubled, e.g. say "hi" becomes "say ""hi""".
         */
        private fun escapeForCommandLine(value: String?): String? {
            if (null == value) {
                return value
            } else if (value.contains("\"") || value.contains("@") || value.contains("&") || value.contains(
                    " "
                )
            ) {
                val escaped = value.replace("\"".toRegex(), "\"\"")
                return "\"$escaped\""
            }
            return value
        }
    }
}
