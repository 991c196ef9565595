/*
 * Shows the slice of a thumbnail bitmap that lies under one element. Binding asks the adapter's
 * listener for the file, decodes only that slice on the IO dispatcher and sets it on the
 * ImageView. Each new bind or unbind cancels the earlier job, and unbind and destroy clear the
 * image, while IO errors go to the listener on the main thread.
 */
package com.allalin.pageslibrary.viewholders.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.widget.ImageView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.background.TWXTumb
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TWXTumbnailHolder(context: Context) :
    TWXBaseArticleViewHolder<ImageView?, TWXTumb?>(context, ImageView(context)) {
    interface Listener {
        fun getTumbUrl(tumb: TWXTumb?): File?
    }

    /**
     * One options object is reused by every decode of this holder and is configured once in init.
     */
    private val bitmapOptions = BitmapFactory.Options()
    private var bindJob: Job? = null
    public override fun onDestroy() {
        baseView!!.setImageDrawable(null)
    }

    public override fun onReset(animated: Boolean, sender: Any?) {

    }

    public override fun onPause() {}
    public override fun onResume() {}
    public override fun onBind(
        element: TWXTumb?,
        adapter: TWXArticleRecyclerPageAdapter?,
        showDebugInfo: Boolean
    ) {
        super.onBind(element, adapter, showDebugInfo)
        // Decoding runs on the IO dispatcher, and the bitmap is set on Main because views may only
        // be touched there. A rebind or unbind cancels the earlier decode.
        bindJob?.cancel()
        bindJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val tumbfile: File? = adapter!!.listener.getTumbUrl(element)
                val scale: Double = adapter.getScale()
                if (scale > 0 && tumbfile != null && tumbfile.exists()) {
                    val decoder: BitmapRegionDecoder =
                        BitmapRegionDecoder.newInstance(tumbfile.absolutePath, true)
                    val thumbHeight: Int = decoder.getHeight()

                    var elHeight = element!!.getHeight(adapter.getScale())
                    var elWidth = element.getWidth(adapter.getScale())
                    // The slice always starts at the bitmap's left edge; only the vertical start
                    // follows the element.
                    var elStartX = 0.0
                    var elStartY = element.getStartY(adapter.getScale())
                    // ratio between the thumbnail bitmap and the parent at the current scale
                    val factor: Double = thumbHeight.toDouble() / element
                        .getParent()!!.getHeight(adapter.getScale())

                    // scale size
                    elHeight *= factor
                    // Example: a 1000-pixel-high bitmap over a 2000-pixel-high parent gives factor
                    // 0.5, so an element 400 high starting at 600 becomes rows 300 to 500.
                    elWidth *= factor

                    // scale start
                    elStartX *= factor
                    elStartY *= factor

                    // An element whose scaled width or height is not positive is skipped.
                    if (elWidth > 0 && elHeight > 0) {
                        // The right and bottom edges are rounded up so a fractional size still
                        // covers its last partial pixel.
                        val selection = decoder.decodeRegion(
                            Rect(
                                elStartX.toInt(), elStartY.toInt(),
                                Math.ceil(elWidth + elStartX).toInt(),
                                Math.ceil(elHeight + elStartY).toInt()
                            ), bitmapOptions
                        )
                        withContext(Dispatchers.Main) {
                            baseView!!.setImageBitmap(selection)
                        }
                    }
                    decoder.recycle()
                }
            } catch (ex: IOException) {
                // Only IOException is caught, and the report is switched to Main like the bitmap
                // update.
                withContext(Dispatchers.Main) {
                    adapter!!.listener.onArticlePageException(ex)
                }
            }
        }
    }

    public override fun onUnBind() {
        bindJob?.cancel()
        // Clears the image so a reused view shows nothing from its previous element.
        baseView!!.setImageBitmap(null)
    }

    public override fun getId(): String? {
        return "thumb"
    }

    public override fun onStartRescale() {}
    public override fun onEndRescale() {}
    public override fun onBackgroundIsLoaded() {}

    init {
        // FIT_XY stretches the decoded slice to fill the view's bounds, ignoring its aspect ratio.
        baseView!!.scaleType = ImageView.ScaleType.FIT_XY
        // RGB_565 stores two bytes per pixel with no alpha, and a sample size of 2 asks for half
        // the width and height.
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
        bitmapOptions.inSampleSize = 2
        bitmapOptions.inJustDecodeBounds = true
        baseView!!.elevation = -10f
    }
}
