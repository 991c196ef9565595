package com.allalin.pageslibrary.models

import java.io.Serializable
import java.net.URI

/** An element of an article page, placed by its frame (top, bottom, left, right) in page units. */
open class TWXTwixlElement(
    val id: String,
    val top: Double,
    val bottom: Double,
    val left: Double,
    val right: Double,
    val isContainer: Boolean
) : Serializable {
    private var parent: TWXMediaHolder? = null
    private var number = 0

    val width: Double
        get() = right - left

    val height: Double
        get() = bottom - top

    val isValidWidthHeight: Boolean
        get() = width > 0 && height > 0

    fun getWidth(scale: Double): Double = width * scale

    fun getHeight(scale: Double): Double = height * scale

    fun getStartY(scale: Double): Double = top * scale

    fun getParent(): TWXMediaHolder? = parent

    fun setParent(parent: TWXMediaHolder?) {
        this.parent = parent
    }

    /** Elevation of the element's view inside the given container. */
    open fun getElevation(parent: TWXMediaHolder?): Int = 0

    open fun getNumber(): Int = number

    fun setNumber(number: Int) {
        this.number = number
    }

    /** The file or link the element shows; plain elements have none. */
    open fun getUrl(): String? = null

    companion object {
        /** True for an http or https URL. */
        @JvmStatic
        fun isValidWebUrl(url: String?): Boolean {
            if (url.isNullOrEmpty()) return false
            return try {
                val scheme = URI.create(url).scheme
                scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
            } catch (e: IllegalArgumentException) {
                false
            }
        }
    }
}
