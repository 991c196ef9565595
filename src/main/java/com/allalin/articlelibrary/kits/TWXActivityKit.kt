package com.allalin.articlelibrary.kits

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXMenuItemsClickListener

/** Activity helpers: results with a message, transitions, the shared options-menu actions. */
object TWXActivityKit {
    const val EXTRA_MESSAGE = "com.allalin.twixlreader.MESSAGE"

    /** Result code of a screen closed by an error. */
    const val RESULT_ERROR = 400

    /** Closes [activity] with [message] (2 = close, 1 = purchased, 5 = signed out) and the collection and item. */
    @JvmStatic
    fun finishWithMessage(message: Int, activity: Activity, collection: TWXCollection?, contentItem: TWXContentItem?) {
        val data = Intent().putExtra(EXTRA_MESSAGE, message)
        if (collection != null) data.putExtra("collection", collection)
        if (contentItem != null) data.putExtra("contentItem", contentItem)
        activity.setResult(if (message == 2) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        activity.finish()
    }

    @JvmStatic
    fun finishWithMessage(message: Int, context: Context) {
        if (context is Activity) finishWithMessage(message, context, null, null)
    }

    /** Closes [activity] with result 400 after showing [message]. */
    @JvmStatic
    fun finishWithError(message: String, activity: Activity) {
        TWXLogger.error(message)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        activity.setResult(RESULT_ERROR, Intent().putExtra("error", message))
        activity.finish()
    }

    @JvmStatic
    fun configureTransitions(activity: Activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    @JvmStatic
    fun showKeyboard(activity: Activity) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /** The menu actions every screen shares: home goes back, reload reloads the project. True when handled. */
    @JvmStatic
    fun onOptionsItemSelected(
        activity: Activity, listener: TWXMenuItemsClickListener, item: MenuItem,
        project: TWXProject?, collection: TWXCollection?, contentItem: TWXContentItem?
    ): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity.onBackPressed()
                true
            }
            TWXBaseActivity.MENU_RELOAD -> {
                listener.forceFullReloadWithHUD()
                true
            }
            TWXBaseActivity.MENU_LOADING -> true
            else -> false
        }
    }
}
