package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXImageSequence(id: String, top: Double, bottom: Double, left: Double, right: Double) :
    TWXTwixlElement(id, top, bottom, left, right, false), Serializable {
    /**
     *  Does this sequence play in reverse order?
     * @type {[boolean]}
     */
    var isReverse: Boolean = false

    /**
     *The amount of images in this sequence
     * @type {[int]}
     */
    var count = 0

    /**
     * The delay before showing the next image
     * @type {[float]}
     */
    var delay: Float = 0f

    /**
     * The time between each image
     * @type {[float]}
     */
    var interval: Float = 3f

    /**
     * The file extension
     * @type {[string]}
     */
    var format: String? = null

    /**
     * The basepath of this sequence (the frame number and the format are appended to it)
     * @type {[string]}
     */
    var basepath: String? = null

    /**
     * Is autoplay currently on?
     * @type {[bool]}
     */
    var isAutoPlay: Boolean = false

    /**
     * Does tapping on the sequence play or pause it? (True if so)
     * @type {[bool]}
     */
    var isTapPlayPause: Boolean = false

    /**
     * Looping the sequence when it reached the end?
     * @type {[bool]}
     */
    var isLoop: Boolean = false

    /**
     * Allow the user to swiping trough the frames
     */
    var isAllowSwiping: Boolean = true
    var analyticsName: String? = null

    /**
     * Get the first image url based on the play direction
     * @return {string} The url for the first image to present
     */
    val firstImageUrl: String
        get() {
            // Frame numbers are zero-padded to three digits. Forward play always starts at frame
            // 000.
            var seq = "000"
            if (isReverse) {
                // Reverse play starts at the last frame, count - 1. With count 12 the url ends in
                // _011.
                val num = count - 1
                seq = if (num < 10) {
                    "00$num"
                } else if (num < 100) {
                    "0$num"
                } else {
                    "$num"
                }
            }
            // Example: basepath "a/seq", format "jpg", reverse, count 5 gives "a/seq_004.jpg". A
            // null basepath or format appears as the text null.
            return "$basepath" + "_" + seq + "." + format
        }

    /**
     * Elevation depends on the container type. A null or other parent gives 0.
     */
    public override fun getElevation(parent: TWXMediaHolder?): Int {
        when (parent) {
            is TWXPage -> return 5
            is TWXState -> return 19
            is TWXScrollable -> return 11
        }
        return 0
    }

    fun isValid(): Boolean {
        return isValidWidthHeight
    }
}
