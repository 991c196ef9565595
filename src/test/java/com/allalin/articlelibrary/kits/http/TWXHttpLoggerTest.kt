package com.allalin.articlelibrary.kits.http

import android.content.Context
import android.net.ConnectivityManager
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.server.TWXStandInServer
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.IOException

class TWXHttpLoggerTest : TWXTestState() {
    /**
     * Started as each test instance is built; its requests list shows which paths reached the
     * server.
     */
    private val server = TWXStandInServer.start()

    /**
     * Builds the URL from the API base for the current application id, runs it on a fresh client
     * and returns the IOException's message. fail throws an AssertionError, so the trailing return
     * only satisfies the compiler.
     */
    private fun failure(path: String): String {
        val request = Request.Builder().url(TWXRetrofitBase.getApi(TWXReaderSettings.applicationId()) + path).build()
        try {
            TWXHttpKit.getOkHttpClient(app, false, true).build().newCall(request).execute().close()
        } catch (e: IOException) {
            return e.message!!
        }
        fail("no error for $path")
        return ""
    }

    @Test
    fun errorAnswersAndAMissingNetworkBecomeIOExceptions() {
        // An error answer: its raw body is the message, which the calls read the error text from.
        assertEquals("{\"error\":\"Invalid app key\"}", failure("application?app_key=unknown"))
        // readError takes the raw JSON body carried in the message and returns an exception whose
        // message is the body's error field.
        assertEquals("Invalid app key", TWXRetrofitBase.readError(IOException(failure("application?app_key=unknown"))).message)

        // No network: the request never leaves the device.
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the client reports the no-network string. Clearing the recorded
        // requests first lets the next assert prove nothing was sent.
        shadowOf(manager).setActiveNetworkInfo(null)
        server.requests.clear()
        assertEquals(app.getString(R.string.error_no_network_connection), failure("download/search/" + TWXStandInServer.PROJECT_ID))
        assertFalse(server.requests.isNotEmpty())
    }

    @Test
    fun aPostedPasswordStaysOutOfTheLogAndABodilessRequestPasses() {
        val api = TWXRetrofitBase.getApi(TWXReaderSettings.applicationId())
        // Form POST through the logging client; the password value must not appear anywhere in the
        // collected log text.
        val post = TWXRetrofitBase.postRequest(app, api + "entitlements/signin", mapOf("username" to "reader", "password_value" to "pw-4711"), null)
        TWXHttpKit.getOkHttpClient(app, false, true).build().newCall(post).execute().close()
        assertFalse(TWXLogger.getLogText()!!.contains("pw-4711"))

        // A HEAD request has no body to log and must still come back with 200.
        val head = Request.Builder().url(api + "application?app_key=" + TWXStandInServer.PROJECT_ID).head().build()
        TWXHttpKit.getOkHttpClient(app, false, true).build().newCall(head).execute().use { assertEquals(200, it.code()) }
    }
}
