package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.room.TWXDatabase

/** Stores the entitlement token of a sign-in on the project. */
internal class ExecuteQueryRunnable(private val signInCallback: SignInRoomCallback, private val database: TWXDatabase) : Runnable {
    override fun run() {
        signInCallback.signIn.project.entitlementToken = signInCallback.token
        database.projectsDao()!!.insert(signInCallback.signIn.project)
    }
}
