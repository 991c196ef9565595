package com.allalin.articlelibrary.data.retrofit.calls

import android.os.Looper
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.server.TWXStandInServer
import com.allalin.articlelibrary.server.TWXStandInServer.Companion.PROJECT_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterCallsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Waits for the callback of [call]: "ok" for a response, else the failure's message. */
    private fun await(call: (TWXRetroCallback<RegisterModel?>) -> Unit): String {
        var outcome: String? = null
        call(object : TWXRetroCallback<RegisterModel?>() {
            override fun onResponse(code: Int, objectT: RegisterModel?) { outcome = objectT?.result }
            override fun onFailure(t: Throwable?) { outcome = "failure: " + t?.message }
        })
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            outcome?.let { return it }
            Thread.sleep(20)
        }
        fail("no answer")
        return ""
    }

    @Test
    fun pushTokenAndTestDeviceRegistrationsReachTheServer() {
        val server = TWXStandInServer.start()
        try {
            assertEquals("ok", await { RegisterCalls.register(context, PROJECT_ID, "push-1", it) })
            assertEquals("push-1", TWXPreferences.getPushNotificationToken(context))
            assertEquals("push-1", server.posts("register-push-token").single().form["token"])
            assertEquals("ok", await { RegisterCalls.registerTestDevice(context, TWXProject().apply { id = PROJECT_ID }, it) })
            assertEquals(PROJECT_ID, server.posts("register-test-device").single().form["project_id"])
        } finally {
            server.stop()
        }
        assertTrue(await { RegisterCalls.registerTestDevice(context, TWXProject().apply { id = PROJECT_ID }, it) }.startsWith("failure"))
    }
}
