/*
 * Base of every screen: it holds the shown project, collection and item, starts analytics on
 * resume, and on pause gives the application a transition-timer callback that runs the shutdown
 * tasks. Each onResume calls stopActivityTransitionTimer. It also builds the action bar and the
 * menu buttons in the project's colours and tracks the drawer state, so the keyboard is hidden
 * when a closed drawer starts to be dragged. Database errors raised through the room listener are
 * shown as an alert over the screen.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomExceptionListener
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/**
 * Base of the app's screens: the project, collection and item shown, the action bar in the project's colours, the
 * shared menu buttons, the drawer state, database errors and the sessions when the app goes to and from the background.
 */
abstract class TWXBaseActivity : AppCompatActivity(), DrawerLayout.DrawerListener, RoomExceptionListener {
    /**
     * onResume passes this to the startup tasks; while it is null, resuming starts no analytics.
     */
    var project: TWXProject? = null
    var collection: TWXCollection? = null
    var contentItem: TWXContentItem? = null
    /**
     * Follows setOptionActionBar only; configureWithProject changes the bar without updating it.
     */
    var showBackButton = true
    /**
     * Changed only by setActionBarTitle; configureWithProject sets the bar title directly and
     * leaves this value as it was.
     */
    var actionBarTitle: String? = null
        private set
    /**
     * Changed only by the drawer callbacks below.
     */
    var isDrawerOpen = false
        private set
    /** True while a background load runs; the menu then shows a spinner instead of its buttons. */
    protected var loadingBackground = false

    /** The object the web views expose to their pages' JavaScript. */
    val twxWebviewListener: TWXWebViewListener = object : TWXWebViewListener {}

    override fun onResume() {
        super.onResume()
        // Without the reader application, neither the analytics start nor the timer stop happens.
        val application = application as? TWXReaderApplication ?: return
        val shownProject = project
        // Starts the analytics and a session unless running (first screen with a project, or back from the background).
        if (shownProject != null) TWXTasks.performStartupTasks(applicationContext, shownProject)
        // The timer is stopped on every resume, whether or not a project is set.
        application.stopActivityTransitionTimer()
    }

    override fun onPause() {
        super.onPause()
        // Only the application context is captured, so the timer callback does not keep this
        // paused screen.
        val context: Context = applicationContext
        (application as? TWXReaderApplication)?.startActivityTransitionTimer(TWXCallback {
            TWXTasks.performShutdownTasks(context)
        })
    }

    fun translate(resId: Int): String = TWXTranslationKit.translate(this, resId)

    fun isLoadingBackground(): Boolean = loadingBackground

    fun setOptionActionBar(showBackButton: Boolean, title: String?) {
        this.showBackButton = showBackButton
        // The up arrow and the home button both follow the same flag.
        supportActionBar?.setDisplayHomeAsUpEnabled(showBackButton)
        supportActionBar?.setHomeButtonEnabled(showBackButton)
        setActionBarTitle(title)
    }

    fun setActionBarTitle(title: String?) {
        actionBarTitle = title
        // A null title shows an empty bar title.
        supportActionBar?.title = title ?: ""
    }

    /** Colours the action bar with the project's navigation bar colours (or the settings' ones) and sets the title. */
    fun configureWithProject(project: TWXProject?, showBackButton: Boolean, title: String?) {
        // Without an action bar, nothing is styled and no title is set.
        val actionBar = supportActionBar ?: return
        actionBar.setDisplayHomeAsUpEnabled(showBackButton)
        // The project's colour string is parsed; if the project or its colour is null, the
        // settings colour is used.
        val foreground = project?.navBarForegroundColor?.let { TWXColorKit.parseColor(it) } ?: TWXReaderSettings.navBarForegroundColor()
        // The background changes only when the project has a background colour; otherwise the bar
        // keeps its current one.
        project?.navBarBackgroundColor?.let { actionBar.setBackgroundDrawable(ColorDrawable(TWXColorKit.parseColor(it))) }
        val text = SpannableString(title ?: "")
        // The span covers the whole title; an empty title gets a zero-length span.
        text.setSpan(ForegroundColorSpan(foreground), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        actionBar.title = text
        // The back arrow is tinted only when the project has a tint colour; mutate() keeps the
        // tint off the shared drawable state of that resource.
        actionTintColor(project)?.let { tint ->
            ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)?.mutate()?.let {
                TWXDrawableKit.setTintColor(it, tint)
                actionBar.setHomeAsUpIndicator(it)
            }
        }
    }

    /**
     * Null when there is no project or the project has no tint colour.
     */
    private fun actionTintColor(project: TWXProject?): Int? = project?.navBarTintColor?.let { TWXColorKit.parseColor(it) }

    private fun addButton(menu: Menu, id: Int, title: Int, project: TWXProject?, icon: Int = 0): MenuItem {
        val item = menu.add(Menu.NONE, id, Menu.NONE, title)
        // An icon value of 0 means a text-only button, which gets no tint.
        if (icon != 0) {
            item.setIcon(icon)
            actionTintColor(project)?.let { TWXDrawableKit.setTintColor(item.icon?.mutate(), it) }
        }
        // Each button added here is always shown in the action bar, not in the overflow.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return item
    }

    fun installDownloadButton(menu: Menu, project: TWXProject?) {
        addButton(menu, MENU_OFFLINE, R.string.offline_button_download, project, R.drawable.ic_cloud_download)
    }

    fun installDebugButton(menu: Menu, project: TWXProject?, showDebugInfo: Boolean) {
        // The debug button is checkable, and its check mark mirrors showDebugInfo.
        addButton(menu, MENU_DEBUG, R.string.debug_button, project).setCheckable(true).isChecked = showDebugInfo
    }

    fun installMenuButton(menu: Menu, project: TWXProject?) {
        addButton(menu, MENU_HAMBURGER, R.string.menu_button, project)
    }

    fun installReloadButton(menu: Menu, project: TWXProject?) {
        addButton(menu, MENU_RELOAD, R.string.reload_button, project)
    }

    fun installLoadingButton(menu: Menu) {
        val item = menu.add(Menu.NONE, MENU_LOADING, Menu.NONE, R.string.loading)
        // An indeterminate progress bar replaces the button's icon, so the item shows a spinner.
        item.actionView = ProgressBar(this).apply { isIndeterminate = true }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    /** Ends the background load state and rebuilds the menu after another screen returned. */
    fun menuItemEnableAllViewsAgain() {
        loadingBackground = false
        // invalidateOptionsMenu makes the menu rebuild, so with the flag false the screen installs
        // its buttons instead of the spinner.
        invalidateOptionsMenu()
    }

    /** Runs before the drawer opens: the keyboard is hidden. */
    open fun onPreDrawerOpen() {
        // Without a focused view there is no keyboard to hide.
        val view = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onDrawerOpened(drawerView: View) {
        isDrawerOpen = true
    }

    override fun onDrawerClosed(drawerView: View) {
        isDrawerOpen = false
    }

    override fun onDrawerStateChanged(newState: Int) {
        // Runs only when dragging starts while the drawer is closed, so the keyboard is hidden
        // before the drawer opens.
        if (newState == DrawerLayout.STATE_DRAGGING && !isDrawerOpen) onPreDrawerOpen()
    }

    override fun onDatabaseError(e: Exception?) {
        // The exception's message is shown in an error alert over this screen.
        TWXAlerter.showError(e?.message, this)
    }

    companion object {
        /** Ids of the menu buttons the screens install. */
        const val MENU_RELOAD = 1
        const val MENU_LOADING = 2
        const val MENU_DEBUG = 4
        const val MENU_OFFLINE = 5
        const val MENU_HAMBURGER = 6
    }
}
