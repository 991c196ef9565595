/*
 * Collects reader events and forwards them to one pluggable analytics provider, which it also
 * drives on a periodic flush schedule. Callers get the shared instance from getInstance, install a
 * provider with addAnalyticsProvider, then call the track methods. Each track method checks the
 * reviewer-mode and consent gate on the calling thread and hands the provider call to a new IO
 * coroutine. Content-level events share searchItemId, so an item opened from search is reported
 * with the source "search" until an event about another item arrives.
 * setAnalyticsCollectionEnabled starts or stops a Timer that calls the provider's dispatch.
 */
package com.allalin.articlelibrary.util.analytics

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.providers.TWXNewAnalyticsProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.charset.Charset
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A class tracking analytics in the library.
 *
 * @property context The context to possibly be referenced by analytics providers
 */
class TWXNewAnalyticsService private constructor(private val context: Context) {

    // start of the current session
    private var currentSessionStartDate: Date? = null
    // Analytics timer
    private var mAnalyticsTimer: Timer? = null
    /**
     * Task run by mAnalyticsTimer; it is kept so stopTimer can cancel it together with the timer.
     */
    private var mAnalyticsTimerTask: TimerTask? = null
    //amount of time to flush analytics in ms
    private var maxAnalyticsTimeMs: Long = 120000 // 2 minutes
    // use for social share events
    private var shareSocialEventProject: TWXProject? = null
    /**
     * This field, the project field above and the item field below are filled only by
     * setSocialShareEventAttributes and never cleared here, so trackSocialShare reuses the last
     * values until they are set again.
     */
    private var shareSocialEventCollection: TWXCollection? = null
    private var shareSocialEventContentItem: TWXContentItem? = null

    //Id of the content item opened from search; cleared when an event concerns another item.
    private var searchItemId: String = ""

    /**
     * The single provider that every track method forwards to. It is null until
     * addAnalyticsProvider runs, and while it is null the safe calls skip every event, so events
     * tracked before then are dropped rather than held.
     */
    private var analyticsProvider: TWXNewAnalyticsProvider? = null

    /**
     * Adds an analytics provider to be tracked as part of the service.
     *
     * @param provider The analytics provider
     */
    fun addAnalyticsProvider(provider: TWXNewAnalyticsProvider)
    {
        // Replaces any earlier provider, because the service forwards to only one.
        this.analyticsProvider = provider
        // The provider gets the service's context now, and getInstance refreshes it on later
        // calls.
        provider.setContext(this.context)
        // Sets the interval read by startTimer: 1000*30 = 30000 ms in debug mode, 1000*60*2 =
        // 120000 ms otherwise. A timer that is already running keeps its old period, so this must
        // run before setAnalyticsCollectionEnabled(true) for the value to take effect.
        maxAnalyticsTimeMs = if (TWXDebugKit.isDebugMode()) {1000*30} else {1000 * 60 * 2} // 30 seconds in debug mode, 2 minutes otherwise
    }

    //------------------------------------
    //region USER
    //------------------------------------

    fun trackEntitlementLogin(project: TWXProject) {
        // The gate is evaluated on the caller's thread at the moment of the call, so the event is
        // dropped if reviewer mode is on or consent is off at that instant.
        if (isNotAllowedToSendAnalytics()) return
        // Fire-and-forget: each event gets a new scope on the IO dispatcher that is not kept
        // anywhere. The caller does not wait, the job cannot be cancelled from here, and events
        // launched close together are not guaranteed to reach the provider in call order.
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.entitlementLogin(project)
        }
    }

    fun trackEntitlementLogout(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.entitlementLogout(project)
        }
    }
    //endregion USER

    //------------------------------------
    //region COLLECTION
    //------------------------------------
    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String) {
        if (isNotAllowedToSendAnalytics()) return
        // Both collection and project are required; if either is null the view is not reported and
        // nothing is logged.
        if (collection != null && project != null) {
            CoroutineScope(Dispatchers.IO).launch {
                TWXLogger.info("[TwixlAnalytics] Track Collection Id: ${collection.id} project: ${project.id} movie: ${viewMode}")
                analyticsProvider?.viewCollection(project, collection, viewMode)
            }
        }
    }
    //endregion COLLECTION

    //------------------------------------
    //region CONTENTITEM
    //------------------------------------

    fun trackContentItemIdView(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        pageNumber: Int
    ) {
        if (isNotAllowedToSendAnalytics()) return
        // Events without a collection or a content item are dropped; the other content-level track
        // methods below apply the same check.
        if(collection != null && contentItem != null){
            CoroutineScope(Dispatchers.IO).launch {
                TWXLogger.info("[TwixlAnalytics] Track Content Item Id:  project: ${project.id}" +
                        " collection id${collection.id} content item:${contentItem.id} page: $pageNumber")
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                // Any event about a different item ends the search attribution. After
                // setSearchSource("A"), viewing A reports "search", and viewing B reports "" and
                // clears the id, so a later view of A also reports "".
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                // from is "search" only for the item last passed to setSearchSource; in every
                // other case it stays an empty string.
                analyticsProvider?.viewContentItem(project, collection, contentItem, pageNumber, from)
            }
        }
    }
    //endregion CONTENTITEM

    //------------------------------------
    //region PAGE LINK
    //------------------------------------
    fun trackPageLink(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        pageLink: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                // Uses the same search-source rule as trackContentItemIdView. Because all these
                // methods share searchItemId, a page link on another item also ends the
                // attribution for the searched item.
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                analyticsProvider?.viewPageLink(
                    project,
                    collection,
                    contentItem,
                    page,
                    pageLink, from
                )
            }
        }
    }
    //endregion PAGE LINK

    //------------------------------------
    //region WEB LINK
    //------------------------------------

    fun trackWebLinkLink(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        webLink: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                analyticsProvider?.viewWebLink(
                    project,
                    collection,
                    contentItem,
                    page,
                    webLink, from
                )
            }
        }
    }
    //endregion WEB LINK

    //------------------------------------
    //region MOVIE
    //------------------------------------

    fun trackViewMovie(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        analyticName: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                // Media, slideshow, image-sequence, overlay, scrollable and button events all pass
                // analyticName through unchanged, together with the computed source.
                analyticsProvider?.viewMovie(project, collection, contentItem, page, analyticName, from)
            }
        }
    }
    //endregion MOVIE

    //------------------------------------
    //region SOUND
    //------------------------------------

    fun trackViewSound(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        analyticName: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                analyticsProvider?.viewSound(project, collection, contentItem, page, analyticName, from)
            }
        }
    }
    //endregion SOUND

    //------------------------------------
    //region SLIDESHOW
    //------------------------------------

    fun trackViewSlideshowSlide(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        analyticName: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                analyticsProvider?.viewSlideshowSlide(
                    project,
                    collection,
                    contentItem,
                    page,
                    analyticName, from
                )
            }
        }
    }

    fun trackViewImageSequence(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        analyticName: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                analyticsProvider?.viewImageSequence(
                    project,
                    collection,
                    contentItem,
                    page,
                    analyticName, from
                )
            }
        }
    }

    fun trackWebOverlayButton(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        analyticName: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                analyticsProvider?.viewOverlayButton(
                    project,
                    collection,
                    contentItem,
                    page,
                    analyticName, from
                )
            }
        }
    }
    //endregion SLIDESHOW

    //------------------------------------
    //region SCROLLABLE CONTENT
    //------------------------------------

    fun trackScrollableContent(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        analyticName: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                analyticsProvider?.viewScrollableContent(
                    project,
                    collection,
                    contentItem,
                    page,
                    analyticName, from
                )
            }
        }
    }
    //endregion SCROLLABLE CONTENT

    //------------------------------------
    //region PAYWALL
    //------------------------------------

    fun trackViewPaywall(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?
    ) {
        if (isNotAllowedToSendAnalytics()) return
        // The content item must be non-null here even though the provider call below does not
        // receive it.
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                // Only the project, the collection and the computed source reach the provider. The
                // content item is used only for the search comparison, which can still clear
                // searchItemId.
                analyticsProvider?.viewPaywall(project, collection, from)
            }
        }
    }
    //endregion PAYWALL

    //------------------------------------
    //region BUTTON
    //------------------------------------

    fun trackViewButton(
        project: TWXProject,
        collection: TWXCollection?,
        contentItem: TWXContentItem?,
        page: Int,
        analyticName: String
    ) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                //check searchitem
                val isFromSearch = (searchItemId == contentItem.id)
                if(!isFromSearch)
                {
                    searchItemId = ""
                }
                var from = ""
                if(isFromSearch)
                {
                    from = "search"
                }

                analyticsProvider?.viewButton(
                    project,
                    collection,
                    contentItem,
                    page,
                    analyticName, from
                )
            }
        }
    }


    //endregion BUTTON

    //------------------------------------
    //region Search
    //------------------------------------
    fun trackSearch(project: TWXProject, searchQuery: String) {
        if (isNotAllowedToSendAnalytics()) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.search(project, searchQuery)
        }
    }
    //endregion Search

    //------------------------------------
    //region Purchase Restore
    //------------------------------------
    fun trackPurchaseRestore(project: TWXProject, contentItem: TWXContentItem?){
        if (isNotAllowedToSendAnalytics()) return
        CoroutineScope(Dispatchers.IO).launch {

            // contentItem may be null. A null id never equals the non-null String searchItemId, so
            // a restore without an item reports "" and clears any pending search attribution.
            val isFromSearch = (searchItemId == contentItem?.id)
            if(!isFromSearch)
            {
                searchItemId = ""
            }
            var from = ""
            if(isFromSearch)
            {
                from = "search"
            }

            // Only the project and the source are forwarded; the item itself is not passed to the
            // provider.
            analyticsProvider?.purchaseRestore(project, from)
        }
    }
    //endregion Purchase Restore

    //------------------------------------
    //region Social Share
    //------------------------------------

    /**
     * Sets temporary data used for social share events
     *
     * @param project, the project
     * @param collection the collection
     * @param contentItem the content item
     */
    fun setSocialShareEventAttributes(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem) {
        // Stores references only; nothing is sent until trackSocialShare is called with the
        // medium.
        shareSocialEventCollection = collection
        shareSocialEventContentItem = contentItem
        shareSocialEventProject = project
    }

    fun trackSocialShare(shareMedium: String) {
        if (isNotAllowedToSendAnalytics()) return
        // If setSocialShareEventAttributes has never been called, the share is dropped without any
        // log entry.
        if (shareSocialEventProject != null && shareSocialEventCollection != null && shareSocialEventContentItem != null) {
            CoroutineScope(Dispatchers.IO).launch {
                analyticsProvider?.socialShare(
                    shareSocialEventProject!!,
                    shareSocialEventCollection!!,
                    shareSocialEventContentItem!!,
                    shareMedium
                )
            }
        }

    }

    //------------------------------------
    //region Purchase
    //------------------------------------

    fun trackPurchaseItem(project: TWXProject, collection:TWXCollection, contentItem: TWXContentItem?){
        // Unlike the view events, this method does not require a non-null item and does not touch
        // searchItemId; a null contentItem is passed through to the provider.
        if (isNotAllowedToSendAnalytics()) return

        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.purchaseItem(project, collection, contentItem)
        }
    }
    //endregion Purchase


    //------------------------------------
    //region Subscription
    //------------------------------------

    fun trackPurchaseSubscription(project: TWXProject, collection:TWXCollection, contentItem: TWXContentItem?, productIdSubscriptionDuration: String){
        if (isNotAllowedToSendAnalytics()) return

        CoroutineScope(Dispatchers.IO).launch {
            // productIdSubscriptionDuration is forwarded unchanged; the service neither parses nor
            // checks it.
            analyticsProvider?.purchaseSubscription(project, collection, contentItem, productIdSubscriptionDuration)
        }
    }
    //endregion Subscription

    //------------------------------------
    //region Nofitification
    //------------------------------------

    fun trackNotificationOpen(project: TWXProject, notificationId: String) {
        if (isNotAllowedToSendAnalytics()) return

        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.notificationOpen(project, notificationId)
        }
    }


    //endregion Nofitification

fun setSearchSource(itemId: String)
{
    // Records the item opened from search. The content-level track methods read this id and report
    // "search" for as long as events concern this id.
    searchItemId = itemId
}

    private fun isNotAllowedToSendAnalytics(): Boolean {
        // Returns true when reader settings are in reviewer mode or the user preference for
        // sending analytics is off; either condition suppresses every gated event.
        return (TWXReaderSettings.isReviewerMode() || !TWXPreferences.sendAnalyticsData(context))
    }

    /**
     * Begins a user session for a project.
     *
     * @param project The starting project to set the session for
     */
    fun startSessionForProject(project: TWXProject?)
    {
        if (isNotAllowedToSendAnalytics()) return
        TWXLogger.info("[TwixlAnalytics] Start Session For project")
        // The start time is recorded on the caller's thread before the provider call is launched.
        this.currentSessionStartDate = Date() // right now
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.sessionStart(project)
        }
    }

    /**
     * Ends the session.
     */
    fun stopSessionForProject() {

        // Ending a session is gated too, so if consent is revoked between start and stop, the
        // provider never receives sessionEnd.
        if (isNotAllowedToSendAnalytics()) return
        TWXLogger.info("[TwixlAnalytics] Stop Session For project")
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.sessionEnd()
        }
    }

    /**
     * Tracks the first opening of the application.
     *
     * @param project The starting project
     */
    fun trackAppInstall(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) return
        TWXLogger.info("[TwixlAnalytics] Start Session For project")
        // Stamps the session start the same way startSessionForProject does, but reports
        // appInstall instead of sessionStart.
        currentSessionStartDate = Date() // right now
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.appInstall(project)
        }
    }

    fun trackViewSettings(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.viewSettings(project)
        }
    }

    fun setAnalyticsCollectionEnabled(enable: Boolean) {
        // Not gated by consent or reviewer mode; it only starts or stops the periodic dispatch.
        if (enable) startTimer() else stopTimer()
    }

    //------------------------------------
    //region TIMER
    //------------------------------------
    private fun startTimer() {
        TWXLogger.info("[TwixlAnalytics] Start Timer")
        // A cancelled java.util.Timer cannot be scheduled again, so a restart cancels the old
        // timer and builds a new one. This also keeps repeated enable calls from leaving two
        // timers running.
        mAnalyticsTimer?.cancel()
        mAnalyticsTimer = Timer()
        mAnalyticsTimerTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own background thread, not on the IO dispatcher that the
                // track methods use.
                analyticsProvider?.dispatch()
            }
        }
        // The first run comes after one interval, then one every interval. With 120000 ms,
        // dispatch runs at 2, 4 and 6 minutes after enabling, and so on.
        mAnalyticsTimer!!.schedule(mAnalyticsTimerTask, maxAnalyticsTimeMs, maxAnalyticsTimeMs)
        // Dispatches once right away on the calling thread, so the provider does not first wait a
        // full interval.
        analyticsProvider?.apply{
            dispatch()
        }
    }

    private fun stopTimer() {
        TWXLogger.info("[TwixlAnalytics] Stop Timer")
        // The provider is asked to dispatch once more before the periodic task stops.
        analyticsProvider?.dispatch()
        // The fields keep the cancelled objects, and startTimer replaces them on the next enable.
        mAnalyticsTimerTask?.cancel()
        mAnalyticsTimer?.cancel()
    }
    //endregion TIMER

    companion object {
        /**
         * Holds the single shared service, which keeps the Context passed on the first call.
         */
        private var instance: TWXNewAnalyticsService? = null

        @JvmStatic
        fun getInstance(context: Context): TWXNewAnalyticsService? {
            // Created lazily on the first request; the context given then stays the service's own
            // context for its lifetime.
            if (instance == null) {
                instance = TWXNewAnalyticsService(context)
            }
            // Later calls only update the provider's context, not the context held by the service.
            if(instance?.analyticsProvider != null){
                instance?.analyticsProvider?.setContext(context)
            }
            return instance
        }

        fun compressStringToGzip(stringToCompress: String): ByteArray? {
            // An empty input returns null instead of a gzip stream.
            if (stringToCompress.isEmpty()) {
                return null
            } else {
                try {
                    // The text is encoded as UTF-8 before compression, so the reader must decode
                    // the inflated bytes as UTF-8.
                    val strBytes = stringToCompress.toByteArray(Charset.forName("UTF-8"))
                    ByteArrayOutputStream().use { byteArrayOutputStream ->
                        GZIPOutputStream(byteArrayOutputStream).use { gzipOutputStream ->
                            gzipOutputStream.write(strBytes)
                            // finish() writes the remaining deflate data and the gzip trailer into
                            // the byte stream. Without it, toByteArray would return incomplete
                            // gzip data.
                            gzipOutputStream.finish()
                            // Returning inside the use blocks still closes both streams
                            // afterwards, and the bytes have already been copied out by then.
                            return byteArrayOutputStream.toByteArray()
                        }
                    }
                } catch (e: IOException) {
                    // Callers see an UncheckedIOException rather than a null result when
                    // compression fails.
                    throw UncheckedIOException("Error while compression!", e)
                }
            }
        }
    }
}
