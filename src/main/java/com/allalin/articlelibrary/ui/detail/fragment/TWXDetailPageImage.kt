package com.allalin.articlelibrary.ui.detail.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Shows the content item as an image filling the page; tapping the image toggles the navigation
 * tools.
 */
class TWXDetailPageImage : TWXDetailPage(), View.OnClickListener {

    private var imageView: ImageView? = null

    override fun onLoad() {
        super.onLoad()
        changeToCorrectNavigation()
    }

    override fun onCreateLoadView() {
        // reset the image view to null when the create load view is called
        this.imageView = null
        super.onCreateLoadView()
    }

    private fun changeToCorrectNavigation() {
        // Navigation tools are hidden only while this page is the visible fragment.
        if (detailViewPager!!.isFragmentVisible(this)) {
            onDetailPageHideNavigationTools()
        }
    }

    override fun onCreateContentCompleteView() {

        // change loading layout to image layout
        if (mainLayout != null && loadingLayout != null) {
            mainLayout!!.removeView(loadingLayout)
        }

        // Building the view only while imageView is null makes this run once per load;
        // onCreateLoadView resets it so the next load rebuilds it.
        if (imageView == null) {

            super.onCreateContentCompleteView()

            changeToCorrectNavigation()

            // create image view
            imageView = ImageView(activityContext)
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Clears any remaining children so the image view is the only content.
            mainLayout!!.removeAllViews()
            mainLayout!!.addView(imageView, params)

            imageView!!.setOnClickListener(this)

            // show image in image view
            if (activityContext != null) {

                // The local path is resolved on the IO dispatcher; the Picasso call then runs on
                // Main because it binds to a view.
                CoroutineScope(Dispatchers.IO).launch {
                    val imageUri = contentItem!!.localPath(activityContext!!)
                    withContext(Dispatchers.Main) {
                        // fit() waits until the view is measured; centerInside scales the image to
                        // fit and keeps its aspect ratio. A view reset by a reload in the meantime
                        // gets nothing.
                        val loaded = Picasso.get().load(File(imageUri)).fit().centerInside()
                        if (imageView != null) loaded.into(imageView, object : Callback {
                            override fun onSuccess() {
                            }

                            override fun onError(e: Exception) {
                                // getString throws IllegalStateException once the fragment is
                                // detached, so the error is logged instead.
                                try {
                                    onContentItemError(getString(R.string.error_no_content_available))
                                } catch (e1: IllegalStateException) {
                                    TWXLogger.error(e1)
                                }
                            }
                        })
                    }
                }


            }
        }

    }

    // onClick call on image view

    // change the navigation to show or hide the bottom part
    override fun onClick(v: View) {
        onDetailPageToggleNavigationTools()
    }

    /**
     * Returns false so this page does not consume the back press.
     */
    override fun onBackPressed(): Boolean {
        // non standard On Back Pressed behavior, Do nothing
        return false
    }

    companion object {

        // create new instance
        @JvmStatic
        fun newInstance(position: Int, project: TWXProject?, collection: TWXCollection?, style: TWXCollectionStyle?, contentItemId: String?, initialPageNumber: Int): TWXDetailPageImage {
            val createdFragment = TWXDetailPageImage()

            // insert the fragment arguments
            val args = Bundle()
            // An exception here is swallowed, so the fragment still gets the arguments that were
            // set before the failure.
            try {
                args.putParcelable("project", project)
                args.putParcelable("collection", collection)
                args.putParcelable("style", style)
                args.putString("contentItemId", contentItemId)
                args.putInt("position", position)
                args.putInt("page_number", initialPageNumber)
            } catch (e: Exception) {
                // ignore errors while filling the arguments
            }

            // set as arguments for this fragment
            createdFragment.arguments = args
            return createdFragment
        }
    }

}
