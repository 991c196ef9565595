/*
 * Plays a movie on a page. An ExoPlayer handed in from outside draws into the TextureView, and one
 * Player.Listener keeps the play button's glyph in step, reports the first start and passes errors
 * on. setPlayer must come before loadUrl, which does nothing without a player. topBarMode decides
 * whether the bottom control bar is always shown, always hidden, or toggled by a tap on the video.
 */
package com.allalin.pageslibrary.views.movie

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.allalin.allalin.Allalin
import com.allalin.articlelibrary.R
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * Movie view: shows the video of an ExoPlayer on a TextureView with a control bar (play/pause,
 * rewind, full screen), reports "view-movie" when playback first starts and player errors.
 */
@SuppressLint("ViewConstructor")
class TWXMoviePlayer(context: Context, private val analyticEvent: TWXCallbackAnalyticEvent) : FrameLayout(context) {

    /** Told of playback errors. */
    interface ExceptionListener {
        fun onVideoException(e: ExoPlaybackException?)
    }

    private val textureView = TextureView(context)
    private val controls = LinearLayout(context)
    private val playButton = controlButton("▶")
    /**
     * Not created here: setPlayer attaches it and detaches the previous one, and every control
     * does nothing while it is null.
     */
    private var player: SimpleExoPlayer? = null
    private var exceptionListener: ExceptionListener? = null
    private var url: String? = null
    /**
     * Cleared by each loadUrl, so each loaded movie reports view-movie at most once, however often
     * it is paused and played again.
     */
    private var viewTracked = false
    /** 0: controls always shown, 1: never shown, 2: a tap on the video shows or hides them. */
    private var topBarMode = 0

    /** Runs when the full-screen button is tapped. */
    var onFullscreenClick: (() -> Unit)? = null

    /**
     * Kept as one object so that setPlayer can remove the same listener it added from a player it
     * lets go.
     */
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playButton.text = if (isPlaying) "❚❚" else "▶"
            if (isPlaying && !viewTracked) {
                viewTracked = true
                analyticEvent.onAnalyticEvent("view-movie", Allalin.fileBaseName(url))
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            exceptionListener?.onVideoException(error)
        }
    }

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // Black with alpha 0x80, about half transparent, so the video shows through the bar.
        controls.setBackgroundColor(0x80000000.toInt())
        controls.gravity = Gravity.CENTER
        playButton.setOnClickListener { player?.let { if (it.isPlaying) it.pause() else it.play() } }
        controls.addView(controlButton("⏮").apply { setOnClickListener { goTo(0) } })
        controls.addView(playButton)
        controls.addView(controlButton("⛶").apply {
            // Takes the ExoPlayer fullscreen id, so code that looks the button up by that id finds
            // it.
            id = R.id.exo_fullscreen
            setOnClickListener { onFullscreenClick?.invoke() }
        })
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // A tap toggles the bar only in mode 2; in modes 0 and 1 a tap on the video is ignored.
        textureView.setOnClickListener {
            if (topBarMode == 2) controls.visibility = if (controls.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    private fun controlButton(text: String): Button {
        val button = Button(context, null, android.R.attr.borderlessButtonStyle)
        button.text = text
        button.setTextColor(Color.WHITE)
        return button
    }

    fun setExceptionListener(listener: ExceptionListener?) {
        exceptionListener = listener
    }

    fun setTopBarMode(mode: Int) {
        topBarMode = mode
        controls.visibility = if (mode == 1) View.GONE else View.VISIBLE
    }

    fun getPlayer(): SimpleExoPlayer? = player

    fun setPlayer(player: SimpleExoPlayer?) {
        // Detaching first keeps a replaced player from calling this view's listener later.
        this.player?.removeListener(listener)
        this.player = player
        player?.setVideoTextureView(textureView)
        player?.addListener(listener)
    }

    /** Loads the movie at url and goes to position (ms); autoPlay starts it at once. */
    fun loadUrl(url: String?, autoPlay: Boolean, position: Int) {
        val player = player ?: return
        this.url = url
        viewTracked = false
        // A null url returns here after url and viewTracked have already been reset, so the player
        // keeps its old media item. The position in ms is widened to Long.
        player.setMediaItem(MediaItem.fromUri(url ?: return), position.toLong())
        player.prepare()
        player.playWhenReady = autoPlay
    }

    fun pause() {
        player?.pause()
    }

    fun resume() {
        player?.play()
    }

    fun goTo(position: Long) {
        player?.seekTo(position)
    }
}
