/*
 * Reads the project id from the intent or the stored settings, shows the loading view, and hands
 * loading to ProjectConfigurationCallback on the database helper. Once the project and its root
 * collection are in the companion fields, onProjectLoaded opens the root collection, starts the
 * search database task and, for offline projects, a download of every collection of the project.
 * The offline download is tracked by offlineDownloadId. It is set when the job manager starts the
 * download, cleared when the download is stopped, and compared against completion events.
 */
package com.allalin.articlelibrary.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

/**
 * The launcher: loads the project (from the database, else from the server), then opens its root collection. It shows
 * the loading screen with its close button and the error views, and keeps the project's offline download going.
 */
class TWXProjectActivity : TWXBaseActivity(), TWXDownloadSubscribe.TWXDownloaderSubscriber {
    /**
     * This screen while it lives; it is set in onCreate and cleared in onDestroy.
     */
    var context: Activity? = null
    var projectId: String? = null
    var isCloseButtonClicked = false
    var settingsButton: View? = null
    var needsEntitlementRecall = false
    var viewOfflineDisplayedStatus = -1
    private var container: FrameLayout? = null
    private var offlineDownloadId: String? = null
    private var offlineCollections: Array<TWXCollection> = emptyArray()
    private var isOfflineDownloadCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        TWXReaderSettings.init(this)
        // A project id in the intent takes precedence over the one stored in the settings.
        projectId = intent.getStringExtra("project-id") ?: TWXReaderSettings.projectId()
        intent.getStringExtra("showUnpublishedArticles")?.let {
            // Only when the extra is present: "True" in any letter case turns the option on, and
            // any other value turns it off.
            TWXReaderSettings.setIncludeUnpublishedArticles(it.equals("True", ignoreCase = true))
        }
        setContentView(R.layout.activity_project)
        setActionBarTitle(getString(R.string.app_name))
        container = findViewById(R.id.project_container)
        settingsButton = findViewById<View>(R.id.settings_button).apply {
            setOnClickListener { TWXNavigator.navigateToSettingsForProject(TWXProjectActivity.project, null, null, this@TWXProjectActivity) }
        }
        // Without the extra the load starts with reload false.
        loadProjectConfiguration(intent.getBooleanExtra("shouldReload", false))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result from a started screen, whatever its request code, goes with its result code
        // to ActivityResultCallback on the database helper.
        TWXDatabaseHelper.executeTask(this, ActivityResultCallback(this, resultCode, this))
    }

    override fun onDestroy() {
        // Unsubscribes from download events so none reach this screen after it is gone.
        TWXDownloadSubscribe.remove(this)
        if (context === this) context = null
        super.onDestroy()
    }

    /** Reads the project from the database and, when asked or needed, from the server. */
    fun loadProjectConfiguration(reload: Boolean) {
        // The loading view replaces whatever the container showed before the asynchronous read
        // starts.
        showLoadingView()
        TWXDatabaseHelper.executeTask(this, ProjectConfigurationCallback(this, reload))
    }

    /** Reads the loaded project and its root collection from the database and opens them. */
    fun loadProject(reload: Boolean) {
        if (reload) {
            // A reload goes through the full configuration load, which shows the loading view
            // again.
            loadProjectConfiguration(true)
            return
        }
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any> {
            override fun executeQuery(database: TWXDatabase): Any? {
                // Both companion fields are set in the query step, before onResult, so
                // onProjectLoaded finds them there rather than in the result value.
                rootCollection = database.collectionsDao()!!.getRoot(projectId)
                TWXProjectActivity.project = database.projectsDao()!!.getProjectById(projectId)
                return TWXProjectActivity.project
            }

            override fun onResult(result: Any?) {
                onProjectLoaded()
            }
        })
    }

    /**
     * Opens the root collection of the loaded project, starts the search database and the offline download; nothing once
     * the reader has closed the publication.
     */
    fun onProjectLoaded() {
        // After finish() has been called, for example by a close button, nothing is opened or
        // started.
        if (isFinishing) return
        val loaded = TWXProjectActivity.project
        val root = rootCollection
        // A missing project or a missing root collection shows the error popup and reveals the
        // settings button.
        if (loaded == null || root == null) {
            createErrorPopupView(getString(R.string.error_project_not_available))
            settingsButton?.visibility = View.VISIBLE
            return
        }
        container?.removeAllViews()
        settingsButton?.visibility = View.GONE
        // Failures of the search database task or the offline start are only logged, so the root
        // collection still opens.
        try {
            DownloadSearchDatabaseTask(this).run()
            if (loaded.offlineMode) startDownloadingOffline(loaded)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
        TWXNavigator.navigateToViewControllerForCollection(root, null, loaded, this, false, 0)
    }

    /** Reports the app install once, the first time a stored project opens. */
    fun trackFirstTimeAppInstall() {
        // The flag lives in a private preferences file and survives restarts, so the install is
        // reported once for the app's stored data.
        val preferences = getSharedPreferences("twx_project_activity", MODE_PRIVATE)
        // Without a loaded project nothing is reported and the flag stays false, so a later call
        // can still report the install.
        val loaded = TWXProjectActivity.project ?: return
        if (preferences.getBoolean("app_install_tracked", false)) return
        TWXNewAnalyticsService.getInstance(this)?.trackAppInstall(loaded)
        preferences.edit().putBoolean("app_install_tracked", true).apply()
    }

    /** Shows [message] in a popup over the launcher; its close button asks to close the publication. */
    fun createErrorPopupView(message: String?) {
        // The popup is inflated with the container for its layout parameters but not attached, and
        // is added only after the container is cleared.
        val popup = layoutInflater.inflate(R.layout.layout_error_popup, container, false)
        popup.findViewById<TextView>(R.id.txtErrorMessage).text = message ?: ""
        popup.findViewById<Button>(R.id.btnPopupClose).setOnClickListener(ViewPopupCloseClickListener(this))
        container?.removeAllViews()
        container?.addView(popup)
    }

    /** Replaces the launcher with the error screen. */
    fun createErrorView(message: String?, showReportAProblem: Boolean, allowJsonErrorMessage: Boolean) {
        TWXNavigator.navigateToErrorView(this, message, showReportAProblem, allowJsonErrorMessage)
    }

    fun setDownloadCompleted() {
        isOfflineDownloadCompleted = true
        TWXLogger.info("Offline download of the project completed")
    }

    fun stopDownloadingOffline() {
        val loaded = TWXProjectActivity.project
        // A stop is requested only when this screen started a download, the project is known and
        // the download has not completed.
        if (offlineDownloadId != null && loaded != null && !isOfflineDownloadCompleted) {
            TWXDownloadManager.getJobManager(this)?.stopDownloadingCollections(loaded, offlineCollections)
        }
        // These are cleared in every case, so a later startDownloadingOffline can begin again and
        // no further download events arrive.
        offlineDownloadId = null
        TWXDownloadSubscribe.remove(this)
    }

    private fun startDownloadingOffline(loaded: TWXProject) {
        // Skips the start while a download from this screen is already running.
        if (offlineDownloadId != null) return
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any> {
            override fun executeQuery(database: TWXDatabase): Any? {
                val collections = ArrayList<TWXCollection>()
                database.collectionsDao()!!.getCursorAllByProjectId(loaded.id)?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // The cursor yields only ids, so each collection is loaded by id; ids
                        // without a row are skipped, and `use` closes the cursor.
                        database.collectionsDao()!!.getById(cursor.getString(cursor.getColumnIndex("id")))?.let { collections.add(it) }
                    }
                }
                return collections.toTypedArray()
            }

            override fun onResult(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                val collections = result as Array<TWXCollection>
                // The id is checked again because another start may have finished while the query
                // ran; a project without collections starts nothing.
                if (collections.isEmpty() || offlineDownloadId != null) return
                offlineCollections = collections
                isOfflineDownloadCompleted = false
                // Subscribes before starting, so a completion reported for the returned id reaches
                // onDownloadOfflineComplete; without a job manager the id stays null.
                TWXDownloadSubscribe.subscribe(this@TWXProjectActivity)
                offlineDownloadId = TWXDownloadManager.getJobManager(this@TWXProjectActivity)?.startDownloadingCollections(loaded, collections)
            }
        })
    }

    private fun showLoadingView() {
        val target = container ?: return
        // The view is inflated without attaching it, then added below, centred at its wrapped
        // size.
        val binding = LayoutLoadingCollectionBinding.inflate(layoutInflater, target, false)
        binding.progressBar.isIndeterminate = true
        binding.progressBar.setBarTintColor(TWXReaderSettings.navBarTintColor())
        binding.cancelButton.strokeColor = android.content.res.ColorStateList.valueOf(Color.DKGRAY)
        binding.cancelButton.setOnClickListener(LoadingCloseClickListener(this))
        target.removeAllViews()
        target.addView(binding.root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
    }

    override fun onDownloadOfflineComplete(downloadId: String) {
        // Only the completion of this screen's own download runs the callback; a null
        // offlineDownloadId matches no id.
        if (downloadId == offlineDownloadId) OfflineDownloadCallback(this).run()
    }

    /**
     * The launcher ignores per-article download events.
     */
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {}

    override fun onDownloadFailed(update: TWXArticleUpdate) {}

    companion object {
        /** The loaded project, shared with the launcher's helpers. */
        @Volatile
        var project: TWXProject? = null

        /**
         * The project's root collection, set together with project in loadProject; null leads to
         * the error popup.
         */
        @Volatile
        @JvmStatic
        var rootCollection: TWXCollection? = null
    }
}
