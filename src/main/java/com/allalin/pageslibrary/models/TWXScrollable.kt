package com.allalin.pageslibrary.models

import java.io.Serializable
import kotlin.math.roundToInt
import kotlin.math.sqrt

class TWXScrollable(id: String, top: Double, bottom: Double, left: Double, right: Double) :
    TWXMediaHolder(id, top, bottom, left, right, true), Serializable {
    var isEnablePaging: Boolean = false
    var isShowScrollbars: Boolean = false
    var isEnableZooming: Boolean = false
    /**
     * The current scroll position on the X-axis
     */
    private var contentX = 0.0

    /**
     * The current scroll position on the Y-axis
     */
    private var contentY = 0.0

    /**
     * The width of the content
     */
    private var contentW = 0.0

    /**
     * The height of the content
     */
    private var contentH = 0.0
    private var file: String? = null
    var analyticsName: String? = null

    /**
     * @property
     * @name getContentW
     * @description Get The width of the content
     * @return number
     */
    fun getContentW(): Double {
        return contentW
    }

    /**
     * @property
     * @name getContentH
     * @description Get The height of the content
     * @return number
     */
    fun getContentH(): Double {
        return contentH
    }

    /**
     * Background views are added only while none exist yet. Later calls just return the elements.
     */
    override fun getElements(): ArrayList<TWXTwixlElement>? {
        if (backgroundImages.size <= 0) {
            if (isEnableZooming) {

                addBackgroundViews(contentW, contentH, true, true, true)

            } else {
                // Both ratios must be below 0.95. A 950-wide viewport over 1000-wide content gives
                // exactly 0.95, so it does not qualify.
                if (width / contentW < 0.95 && height / contentH < 0.95) {
                    addBackgroundViews(contentW, contentH, true, false, false)
                    return super.getElements()
                }


                // Otherwise the axis with more overflow decides. For example, 2000x800 content in
                // a 1000x700 viewport overflows 1000 horizontally against 100 vertically, so it
                // takes the first branch.
                if (contentW - width > contentH - height) {
                    addBackgroundViews(contentW, contentH, true, false, true)
                } else {
                    addBackgroundViews(contentW, contentH, true, true, false)
                }
            }
        }
        return super.getElements()
    }

    /**
     * @property
     * @name getContentX
     * @description Get the current scroll position on the X-axis
     * @return number
     */
    fun getContentX(): Double {
        // Returns the magnitude. The stored value keeps its sign, which getContentX(scale) returns
        // unchanged.
        return if (contentX < 0) -contentX else contentX
    }

    /**
     * @property
     * @name setContentX
     * @description Set the current scroll position on the X-axis
     */
    fun setContentX(contentX: Float) {
        this.contentX = contentX.toDouble()
    }

    /**
     * @property
     * @name getContentY
     * @description Get the current scroll position on the Y-axis
     * @return number
     */
    fun getContentY(): Double {
        // Returns the magnitude. The stored value keeps its sign, which getContentY(scale) returns
        // unchanged.
        return if (contentY < 0) -contentY else contentY
    }

    /**
     * @property
     * @name setContentY
     * @description Set the current scroll position on the Y-axis
     */
    fun setContentY(contentY: Float) {
        this.contentY = contentY.toDouble()
    }

    /**
     * @property
     * @name setContentW
     * @description Set the width of the content
     */
    fun setContentW(contentW: Float) {
        this.contentW = contentW.toDouble()
    }

    override fun getContentW(scale: Double): Int {
        // Rounds to the nearest pixel. For example, contentW 333.3 at scale 1.5 gives 499.95,
        // which rounds to 500.
        return Math.round(contentW * scale).toInt()
    }

    override fun getContentH(scale: Double): Int {
        return Math.round(contentH * scale).toInt()
    }

    public override fun getElevation(parent: TWXMediaHolder?): Int {
        return 13
    }

    public override fun getNumber(): Int {
        return 0
    }

    /**
     * @property
     * @name setContentH
     * @description Set the height of the content
     */
    fun setContentH(contentH: Float) {
        this.contentH = contentH.toDouble()
    }

    /**
     * Get all the webviewers in this scrollable
     */
    override fun getWebviewers(): ArrayList<TWXWebviewer> {
        // Asserts that the inherited list is non-null, so callers get a non-null type.
        return super.getWebviewers()!!
    }

    /**
     * Set all the webviewers in this scrollable
     */
    override fun setWebviewers(webviewers: ArrayList<TWXWebviewer>) {
        super.setWebviewers(webviewers)
    }

    override fun getUrl(): String {
        // Throws if setFile was never called or was given null.
        return file!!
    }

    /**
     * Sets the file url
     * @param file The filename / url
     */
    fun setFile(file: String?) {
        this.file = file
    }

    fun isValid(): Boolean {
        // Zero content sizes pass. Only negative ones fail.
        return if (isValidWidthHeight && !(contentW < 0) && !(contentH < 0)) true else false
    }

    /**
     * Always 1 without zooming. Otherwise it is the square root of the smaller viewport/content
     * ratio. A 500x400 viewport over 2000x800 content gives ratios 0.25 and 0.5, so the scale is
     * 0.5.
     */
    val fullVisibleScale: Float
        get() {
            var scale = 1f
            if (isEnableZooming) {
                val lowestScaleX = (width / contentW).toFloat()
                val lowestScaleY = (height / contentH).toFloat()
                scale = if (lowestScaleX < lowestScaleY) {
                    sqrt(lowestScaleX.toDouble()).toFloat()
                } else {
                    sqrt(lowestScaleY.toDouble()).toFloat()
                }
            }
            return scale
        }

    fun getContentX(scale: Double): Int {
        // Unlike getContentX(), this keeps the sign of the stored position.
        return (contentX * scale).roundToInt()
    }

    fun getContentY(scale: Double): Int {
        return (contentY * scale).roundToInt()
    }
}
