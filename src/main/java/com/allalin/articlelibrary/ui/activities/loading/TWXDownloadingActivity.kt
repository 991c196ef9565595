/*
 * Builds a centred loading panel in code from LayoutLoadingCollectionBinding, with an optional
 * close button. It registers itself in the static activity field for as long as it lives. When
 * asked to reload, it calls ApplicationCalls.application with the project's id and entitlement
 * token and finishes from the callback. Without that flag, only the close button or an outside
 * call through activity finishes it.
 */
package com.allalin.articlelibrary.ui.activities.loading

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity

/**
 * Loading screen (HUD). With "reloadData" it reloads the project from the server, bypassing the HTTP cache, and closes
 * with RESULT_OK (or 400 on an error); otherwise it waits until the screen that started it closes it.
 */
class TWXDownloadingActivity : TWXBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so outside code can reach this screen; onDestroy clears it only if no newer
        // instance has taken its place.
        activity = this
        project = intent.getParcelableExtra("project")
        // Defaults to false, so the close button stays hidden unless the intent asks for it.
        val allowClose = intent.getBooleanExtra("allowClose", false)
        setOptionActionBar(false, getString(R.string.loading))

        val binding = LayoutLoadingCollectionBinding.inflate(layoutInflater, null, false)
        binding.progressBar.isIndeterminate = true
        binding.progressBar.setBarTintColor(TWXReaderSettings.navBarTintColor())
        binding.cancelButton.strokeColor = ColorStateList.valueOf(Color.DKGRAY)
        binding.cancelButton.visibility = if (allowClose) android.view.View.VISIBLE else android.view.View.GONE
        // Closing only finishes the screen; it does not cancel a reload already sent. The
        // isFinishing checks in the callbacks keep a late answer from acting on a screen that is
        // already closing.
        binding.cancelButton.setOnClickListener { finish() }
        val layout = RelativeLayout(this)
        layout.setBackgroundColor(Color.WHITE)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout.addView(binding.root, params)
        setContentView(layout)

        val reloadProject: TWXProject? = project
        // Both the flag and a project from the intent are needed; with either one missing, no call
        // is made and the screen waits.
        if (intent.getBooleanExtra("reloadData", false) && reloadProject != null) {
            ApplicationCalls.application(this, reloadProject.id, reloadProject.entitlementToken, false, object : TWXRetroCallback<Void>() {
                override fun onResponse(code: Int, objectT: Void?) {
                    if (isFinishing) return
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onFailure(t: Throwable?) {
                    // When the throwable carries no message, the project-not-available string is
                    // shown instead.
                    if (!isFinishing) TWXActivityKit.finishWithError(t?.message ?: getString(R.string.error_project_not_available), this@TWXDownloadingActivity)
                }
            })
        }
    }

    override fun onDestroy() {
        // The identity check matters when a second loading screen starts before the first is
        // destroyed: the older one's onDestroy must not clear the newer reference.
        if (activity === this) activity = null
        super.onDestroy()
    }

    companion object {
        /** The loading screen on display, so the screen that started it can close it. */
        @JvmStatic
        var activity: Activity? = null
    }
}
