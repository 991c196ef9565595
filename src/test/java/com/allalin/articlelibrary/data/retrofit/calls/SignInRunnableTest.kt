/*
 * Tests that SignInRunnable delivers its failures and answers to the callback on the main thread
 * even though it runs on another thread. Each case runs the runnable to completion on a joined
 * worker thread, then waits with the base state's await because the callback can arrive after run
 * returns. The failures are an empty form, an empty password and a stopped server. The server's
 * recorded posts show that the first two reached it. The last test keeps an entitlement token on
 * the project and checks onResponse.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.net.Uri
import android.os.Looper
import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.server.TWXStandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread

class SignInRunnableTest : TWXTestState() {
    /**
     * The project and collection are shared by both tests; the second test also sets a token on
     * this project.
     */
    private val project = TWXProject().apply { id = TWXStandInServer.PROJECT_ID }
    private val collection = TWXCollection().apply { id = TWXStandInServer.PAID_COLLECTION }

    /** Runs a sign-in with [form] and returns the failure's message, checking it arrives on the main thread. */
    private fun failure(form: Uri): String? {
        var message: String? = null
        var onMain = false
        // run() is called on a separate thread so that a main-thread callback has to be posted
        // rather than called directly.
        thread {
            SignInRunnable(app, form, project, collection, object : TWXRetroCallback<Any?>() {
                override fun onFailure(t: Throwable?) {
                    onMain = Looper.myLooper() == Looper.getMainLooper()
                    // A null message becomes "" so the await still sees a value once the failure
                    // has arrived.
                    message = t?.message ?: ""
                }
            }).run()
        }.join()
        await("the failure") { message }
        assertTrue("failure on the main thread", onMain)
        return message
    }

    @Test
    fun signInErrorsReachTheCallerOnTheMainThread() {
        val server = TWXStandInServer.start()
        val noPassword = Uri.parse("?username=reader&password_value=")
        assertEquals("Please enter your user name and password.", failure(Uri.EMPTY))
        assertEquals("Please enter your user name and password.", failure(noPassword))
        // Both bad forms were posted, so the message the caller sees comes from the server's
        // answer.
        assertEquals(2, server.posts("entitlements/signin").size)
        assertEquals("signin", server.posts("entitlements/signin")[0].form["do"])
        server.stop()
        // With the server stopped, only a non-empty message is required, whatever the connection
        // error says.
        assertTrue(failure(noPassword)!!.isNotEmpty())
    }

    @Test
    fun aSignInGivingTheKeptTokenAnswersOnTheMainThread() {
        TWXStandInServer.start()
        project.entitlementToken = "token-reader"
        var onMain: Boolean? = null
        thread {
            SignInRunnable(app, Uri.parse("?username=reader&password_value=pw"), project, collection, object : TWXRetroCallback<Any?>() {
                override fun onResponse(code: Int, objectT: Any?) { onMain = Looper.myLooper() == Looper.getMainLooper() }
            }).run()
        }.join()
        // onMain stays null until onResponse runs; the await gives back the recorded Boolean,
        // which must be true.
        assertTrue("answer on the main thread", await("the answer") { onMain })
    }
}
