/*
 * The events an analytics back end of the newer kind implements: session start and end, install,
 * search, collection and content-item views, and views of elements inside an item. It also covers
 * links, paywall, entitlement login and logout, notification opens, purchases, sharing and
 * settings. dispatch sends what has been tracked. Unlike TWXAnalyticsProvider, most parameters are
 * non-null: only sessionStart takes an optional project, only the purchase events an optional
 * item, and only viewButton an optional source.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/** A receiver of the events that TWXNewAnalyticsService tracks; dispatch uploads them. */
interface TWXNewAnalyticsProvider {
    fun setContext(context: Context?)
    fun sessionStart(project: TWXProject?)
    /**
     * sessionEnd gets no project or date, so whatever it reports has to come from state kept by
     * the implementation.
     */
    fun sessionEnd()
    fun appInstall(project: TWXProject)
    fun search(project: TWXProject, searchQuery: String)
    fun viewCollection(project: TWXProject, collection: TWXCollection, viewMode: String)
    fun viewContentItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, source: String)
    fun viewPageLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, pagelink: String, source: String)
    fun viewWebLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, weblink: String, source: String)
    /**
     * The element events share project, collection, item, page and source, and add the element's
     * analyticsName.
     */
    fun viewMovie(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewSound(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewSlideshowSlide(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewImageSequence(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewOverlayButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewScrollableContent(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewPaywall(project: TWXProject, collection: TWXCollection, source: String)
    /**
     * The only view event whose source may be null.
     */
    fun viewButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String?)
    fun entitlementLogin(project: TWXProject)
    fun entitlementLogout(project: TWXProject)
    fun notificationOpen(project: TWXProject, notificationId: String)
    /**
     * The content item is optional, so a purchase can be reported without one.
     */
    fun purchaseItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?)
    fun purchaseSubscription(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?, productIdSubscriptionDuration: String)
    fun purchaseRestore(project: TWXProject, source: String)
    fun socialShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, shareMedium: String)
    fun viewSettings(project: TWXProject)
    fun dispatch()
}
