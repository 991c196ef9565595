package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.room.TWXDatabase

/** Stores the entitlement token of a sign-in on the project. */
internal class ExecuteQueryRunnable(private val outer: SignInRoomCallback, private val database: TWXDatabase) : Runnable {
    override fun run() {
        outer.outer.project.entitlementToken = outer.token
        database.projectsDao()!!.insert(outer.outer.project)
    }
}
