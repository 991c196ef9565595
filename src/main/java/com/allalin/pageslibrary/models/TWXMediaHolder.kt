package com.allalin.pageslibrary.models

import com.allalin.pageslibrary.models.background.TWXTumb

/** An element holding other elements (page, state, scrollable), shown over background slices. */
open class TWXMediaHolder(
    id: String,
    top: Double,
    bottom: Double,
    left: Double,
    right: Double,
    isContainer: Boolean
) : TWXTwixlElement(id, top, bottom, left, right, isContainer) {
    val backgroundImages = ArrayList<TWXTumb>()
    private val elements = ArrayList<TWXTwixlElement>()
    private var webviewers: ArrayList<TWXWebviewer>? = ArrayList()

    fun addElement(element: TWXTwixlElement) {
        element.setParent(this)
        elements.add(element)
    }

    /**
     * Adds the background slices of a content of width x height: one slice when [background]
     * alone, cut in rows of this holder's height when [vertical], in columns of its width when
     * [horizontal].
     */
    fun addBackgroundViews(width: Double, height: Double, background: Boolean, vertical: Boolean, horizontal: Boolean) {
        if (!background || width <= 0 || height <= 0) return
        val stepY = if (vertical && this.height > 0) this.height else height
        val stepX = if (horizontal && this.width > 0) this.width else width
        var y = 0.0
        while (y < height) {
            var x = 0.0
            while (x < width) {
                val tumb = TWXTumb("$id-bg-${backgroundImages.size}", y, minOf(y + stepY, height), x, minOf(x + stepX, width))
                tumb.setParent(this)
                backgroundImages.add(tumb)
                x += stepX
            }
            y += stepY
        }
    }

    /** The background slices first, then the elements. */
    open fun getElements(): ArrayList<TWXTwixlElement>? {
        val all = ArrayList<TWXTwixlElement>(backgroundImages)
        all.addAll(elements)
        return all
    }

    open fun getWebviewers(): ArrayList<TWXWebviewer>? = webviewers

    open fun setWebviewers(webviewers: ArrayList<TWXWebviewer>) {
        this.webviewers = webviewers
    }

    open fun getContentW(scale: Double): Int = Math.round(width * scale).toInt()

    open fun getContentH(scale: Double): Int = Math.round(height * scale).toInt()
}
