/*
 * The calls an analytics back end of the older kind implements: context, entitlement sign-in and
 * sign-out, collection and content-item views, and session start and stop by dates. dispatch sends
 * what has been tracked. Every object parameter is nullable, so an implementation has to cope with
 * a missing project, collection, item, token or date.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import java.util.Date

/** A receiver of the views and sessions that TWXAnalyticsService tracks; dispatch uploads them. */
interface TWXAnalyticsProvider {
    fun setContext(context: Context?)
    fun signinWithEntitlementToken(entitlementToken: String?, project: TWXProject?)
    fun signoutFromProject(project: TWXProject?)
    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String?)
    fun trackContentItemIdView(project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int)
    fun startSessionForProject(startDate: Date?, project: TWXProject?)
    fun stopSessionForProject(startDate: Date?, endDate: Date?)
    fun dispatch()
}
