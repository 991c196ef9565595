package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PROJECT_ID
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.net.URI

class RegisterCallsTest : TWXTestState() {

    /** Waits for the callback of [call]: "ok" for a response, else the failure's message. */
    private fun await(call: (TWXRetroCallback<RegisterModel?>) -> Unit): String {
        var outcome: String? = null
        call(object : TWXRetroCallback<RegisterModel?>() {
            // The outcome is the model's result field, so a success only reads "ok" when the
            // server puts that value there.
            override fun onResponse(code: Int, objectT: RegisterModel?) { outcome = objectT?.result }
            override fun onFailure(t: Throwable?) { outcome = "failure: " + t?.message }
        })
        // The label names what is being awaited and identifies it in the base state's await.
        return await("the answer") { outcome }
    }

    @Test
    fun pushTokenAndTestDeviceRegistrationsReachTheServer() {
        val server = TWXStandInServer.start()
        assertEquals("ok", await { RegisterCalls.register(app, PROJECT_ID, "push-1", it) })
        assertEquals("push-1", TWXPreferences.getPushNotificationToken(app))
        // posts gives the requests recorded for that path, and single() fails unless exactly one
        // was made.
        assertEquals("push-1", server.posts("register-push-token").single().form["token"])
        assertEquals("ok", await { RegisterCalls.registerTestDevice(app, TWXProject().apply { id = PROJECT_ID }, it) })
        assertEquals(PROJECT_ID, server.posts("register-test-device").single().form["project_id"])
        // With the server stopped, the same call must reach onFailure, so its outcome starts with
        // "failure".
        server.stop()
        assertTrue(await { RegisterCalls.registerTestDevice(app, TWXProject().apply { id = PROJECT_ID }, it) }.startsWith("failure"))
    }

    @Test
    fun aRegistrationAnsweredWithNoContentFails() {
        val api = URI(TWXReaderSettings.apiBaseUrl())
        val server = HttpServer.create(InetSocketAddress(api.host, api.port), 0)
        // A length of -1 sends the 204 headers with no body; both registrations must treat this
        // empty answer as a failure.
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            assertTrue(await { RegisterCalls.registerTestDevice(app, TWXProject().apply { id = PROJECT_ID }, it) }.startsWith("failure"))
            assertTrue(await { RegisterCalls.register(app, PROJECT_ID, "push-2", it) }.startsWith("failure"))
        } finally {
            // stop(0) closes the server at once, freeing the port for later tests.
            server.stop(0)
        }
    }
}
