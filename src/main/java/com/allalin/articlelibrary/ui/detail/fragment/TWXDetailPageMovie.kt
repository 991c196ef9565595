/*
 * Shows one movie content item as a page of the detail pager, using a TWXMoviePlayer view driven
 * by an ExoPlayer that this fragment owns. onCreateContentCompleteView builds the player once,
 * wires its analytics and error callbacks, places it below the action bar and then calls
 * startLoading. startLoading works out the URL on an IO coroutine and hands it to the player on
 * the main thread. The page callbacks pause, resume or rewind the player, while onCreateLoadView
 * and onDestroy release the ExoPlayer; a non-null moviePlayer marks that the player has been
 * built.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TWXDetailPageMovie : TWXDetailPage() {

    /**
     * Non-null once the content view is built: onCreateContentCompleteView returns early while it
     * is set, and onCreateLoadView clears it so that the next build makes a new player.
     */
    private var moviePlayer: TWXMoviePlayer? = null
    /**
     * Released in onCreateLoadView and onDestroy, and in both only when moviePlayer is non-null.
     */
    private var exoPlayer: SimpleExoPlayer? = null

    var contentUrl: String? = null

    override fun onPause() {
        super.onPause()
        moviePlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        moviePlayer?.resume()
    }

    /**
     * Runs when this page becomes the current one: it resumes playback, records a view of the item
     * with 0 as the last argument and shows the navigation tools if the page is visible.
     */
    override fun onLoad() {
        super.onLoad()
        moviePlayer?.resume()
        TWXAnalyticsService.getInstance(activityContext!!)!!.trackContentItemIdView(project!!, collection, contentItem, 0)
        changeToCorrectNavigation()
    }

    /**
     * Rewinding to 0 makes a return to this page start the movie from the beginning.
     */
    override fun onUnload() {
        super.onUnload()
        moviePlayer?.let {
            it.pause()
            it.goTo(0)
        }
    }

    private fun changeToCorrectNavigation() {
        // Pages the pager keeps alive off screen do not change the navigation tools.
        if (detailViewPager!!.isFragmentVisible(this)) {
            onDetailPageShowNavigationTools()
        }
    }

    /**
     * The loading layout is removed before the guard, so it is removed even when the player
     * already exists.
     */
    override fun onCreateContentCompleteView() {
        if (mainLayout != null && loadingLayout != null) {
            mainLayout!!.removeView(loadingLayout)
        }
        // Skips the build when a player already exists or the fragment is detached, so a second
        // ExoPlayer is never created over the first.
        if (moviePlayer != null || activity == null) {
            return
        }
        super.onCreateContentCompleteView()

        // Forwards the player's analytics events to the analytics service
        moviePlayer = TWXMoviePlayer(activityContext!!, TWXCallbackAnalyticEvent { eventName, value ->
            var value = value
            // A null value is reported as an empty string.
            value = value ?: ""
            if (eventName != null) {
                when (eventName) {
                    "view-button" -> {
                        // Buttons, image sequences, movies and sounds are tracked only for
                        // "indesign-article" items, while scrollable content and slideshow slides
                        // are tracked for any type; the page is sent as pageNumber + 1, so
                        // pageNumber 0 is reported as 1.
                        if ((if (contentItem != null) contentItem!!.contentType else null) == "indesign-article") {
                            TWXNewAnalyticsService.getInstance(activity!!)
                                    ?.trackViewButton(project!!, collection, this@TWXDetailPageMovie.contentItem, pageNumber + 1, value)
                        }
                    }
                    "view-image-sequence" -> {
                        if ((if (contentItem != null) contentItem!!.contentType else null) == "indesign-article") {
                            TWXNewAnalyticsService.getInstance(activity!!)
                                    ?.trackViewImageSequence(project!!, collection, this@TWXDetailPageMovie.contentItem, pageNumber + 1, value)
                        }
                    }
                    "view-scrollable-content" -> {
                        TWXNewAnalyticsService.getInstance(activity!!)
                                ?.trackScrollableContent(project!!, collection, this@TWXDetailPageMovie.contentItem, pageNumber + 1, value)
                    }
                    "view-slideshow-slide" -> {
                        TWXNewAnalyticsService.getInstance(activity!!)
                                ?.trackViewSlideshowSlide(project!!, collection, this@TWXDetailPageMovie.contentItem, pageNumber + 1, value)
                    }
                    "view-movie" -> {
                        if ((if (contentItem != null) contentItem!!.contentType else null) == "indesign-article") {
                            TWXNewAnalyticsService.getInstance(activity!!)
                                    ?.trackViewMovie(project!!, collection, this@TWXDetailPageMovie.contentItem, pageNumber + 1, value)
                        }
                    }
                    "view-sound" -> {
                        if ((if (contentItem != null) contentItem!!.contentType else null) == "indesign-article") {
                            TWXNewAnalyticsService.getInstance(activity!!)
                                    ?.trackViewSound(project!!, collection, this@TWXDetailPageMovie.contentItem, pageNumber + 1, value)
                        }
                    }
                }
            }
        })
        changeToCorrectNavigation()
        moviePlayer!!.setExceptionListener(object : TWXMoviePlayer.ExceptionListener {
            override fun onVideoException(e: ExoPlaybackException?) {
                if (e != null) {
                    // The message of the underlying cause is what gets shown as the item error.
                    onContentItemError(e.cause!!.message)
                }
            }
        })
        moviePlayer!!.setTopBarMode(2)

        // An adaptive selection lets the player switch between renditions of a stream as the
        // measured bandwidth changes.
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelection = DefaultTrackSelector(activity!!, trackSelectionFactory)
        exoPlayer = SimpleExoPlayer.Builder(activity!!).setTrackSelector(trackSelection).build()
        moviePlayer!!.setPlayer(exoPlayer)
        // The player's fullscreen button is hidden, so it is never shown on this page.
        moviePlayer!!.findViewById<View>(R.id.exo_fullscreen)
                .visibility = View.GONE

        moviePlayer!!.setBackgroundColor(Color.BLACK)

        val contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        // A top margin equal to the action bar height keeps the player below the bar.
        TWXPixelKit.setScaledMargins(contentParams, 0f, TWXDeviceKit.getActionBarHeight(activityContext!!).toFloat(), 0f, 0f, activityContext!!)

        // Anything left in the main layout is cleared so that the player fills it alone.
        mainLayout!!.removeAllViews()
        mainLayout!!.addView(moviePlayer, contentParams)

        // Must come after moviePlayer is set, because startLoading hands the URL to moviePlayer
        // and a null player loads nothing.
        startLoading()
    }

    override fun onCreateLoadView() {
        // Releasing and clearing here means the next onCreateContentCompleteView builds a new
        // player instead of returning early.
        if (moviePlayer != null) {
            exoPlayer!!.release()
            moviePlayer = null
        }
        super.onCreateLoadView()
    }

    override fun onDestroy() {
        if (moviePlayer != null) {
            exoPlayer!!.release()
        }
        super.onDestroy()
    }

    // Resolves the content URL off the main thread, then loads it in the player
    private fun startLoading() {
        CoroutineScope(Dispatchers.IO).launch {
            // A validation error takes priority: when it is non-null it is shown and no URL is
            // loaded.
            val error = contentItem!!.validationErrors(activityContext!!)
            contentUrl = contentItem!!.contentUrlString
            // A local copy is used instead of the remote URL whenever the item is packaged or
            // already downloaded.
            if (contentItem!!.isPackaged || contentItem!!.isDownloaded(activityContext!!)) {
                contentUrl = contentItem!!.localURL(activityContext)
            }
            // Local paths are turned into file URLs
            if (contentUrl != null) {
                if (!contentUrl!!.startsWith("http") && !contentUrl!!.startsWith("https")) {
                    contentUrl = "file://" + contentUrl
                }
            }
            // The player and the error display are updated on the main thread; a player released
            // by a reload in the meantime loads nothing.
            withContext(Dispatchers.Main) {
                if (error == null) {
                    if (contentUrl != null) moviePlayer?.loadUrl(contentUrl, false, 0) else onContentItemError(getString(R.string.error_could_not_open, contentUrl))
                } else {
                    onContentItemError(error)
                }
            }
        }
        val contentParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        TWXPixelKit.setScaledMargins(contentParams, 0f, TWXDeviceKit.getActionBarHeight(activityContext!!).toFloat(), 0f, 0f, activityContext!!)
    }

    /**
     * Reports the back press as not handled by this page.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

    companion object {

        @JvmStatic
        fun newInstance(position: Int, project: TWXProject?, collection: TWXCollection?, style: TWXCollectionStyle?, contentItemId: String?, initialPageNumber: Int): TWXDetailPageMovie {
            val fragment = TWXDetailPageMovie()
            val args = Bundle()
            try {
                args.putParcelable("project", project)
                args.putParcelable("collection", collection)
                args.putParcelable("style", style)
                args.putString("contentItemId", contentItemId)
                args.putInt("position", position)
                args.putInt("page_number", initialPageNumber)
            } catch (e: Exception) {
            }

            fragment.arguments = args
            return fragment
        }

    }
}
