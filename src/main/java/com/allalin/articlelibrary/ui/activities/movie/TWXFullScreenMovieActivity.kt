/*
 * Creates an ExoPlayer, wraps it in a TWXMoviePlayer that fills the whole window, and sets
 * looping, the top bar and the start position from intent extras. The view pauses and resumes with
 * the activity. The player, which this activity owns, is released in onDestroy.
 */
package com.allalin.articlelibrary.ui.activities.movie

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * Plays a movie full screen from the given position, with or without controls and looping;
 * the full-screen button and back close it.
 */
class TWXFullScreenMovieActivity : AppCompatActivity() {

    private var exoPlayer: SimpleExoPlayer? = null
    private var moviePlayer: TWXMoviePlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val player = SimpleExoPlayer.Builder(this).setTrackSelector(DefaultTrackSelector(this)).build()
        // REPEAT_MODE_ONE replays the current item endlessly; without the extra, playback stops at
        // the end.
        if (intent.getBooleanExtra("movie.loop", false)) player.repeatMode = Player.REPEAT_MODE_ONE
        exoPlayer = player
        // Analytics events from the view are ignored here.
        val movie = TWXMoviePlayer(this, TWXCallbackAnalyticEvent { _, _ -> })
        movie.setBackgroundColor(Color.BLACK)
        movie.setPlayer(player)
        // Controls default to on; the values 2 and 1 are passed to setTopBarMode as given.
        movie.setTopBarMode(if (intent.getBooleanExtra("movie.movie_controls", true)) 2 else 1)
        movie.onFullscreenClick = { finish() }
        movie.transitionName = intent.getStringExtra("movie.transition")
        setContentView(movie)
        moviePlayer = movie
        // The start position defaults to 0 when the extra is missing.
        movie.loadUrl(intent.getStringExtra("movie.player.uri"), true, intent.getLongExtra("movie.player.position", 0).toInt())
        movie.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onPause() {
        super.onPause()
        moviePlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        moviePlayer?.resume()
    }

    override fun onDestroy() {
        // Released here because this activity built the player; the view only uses it.
        exoPlayer?.release()
        super.onDestroy()
    }
}
