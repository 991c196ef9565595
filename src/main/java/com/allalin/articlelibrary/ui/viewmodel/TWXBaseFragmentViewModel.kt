/*
 * Base of data-binding view models for fragments that share a project, an activity, a possibly
 * null fragment and a switcher. project is an ObservableField, so bound layouts update when it is
 * set. getString formats through the activity's resources, and isReviewer reads the reader
 * settings.
 */
package com.allalin.articlelibrary.ui.viewmodel

import android.app.Activity
import androidx.databinding.BaseObservable
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings

/** Base of the view models of the dialog screens' fragments. */
abstract class TWXBaseFragmentViewModel<F : Fragment>(
    project: TWXProject,
    val activity: Activity,
    val fragment: F?,
    val switcher: TWXFragmentSwitcher
) : BaseObservable() {

    val project = ObservableField(project)

    fun getString(resId: Int, vararg formatArgs: Any?): String = activity.getString(resId, *formatArgs)

    fun isReviewer(): Boolean = TWXReaderSettings.isReviewerMode()
}
