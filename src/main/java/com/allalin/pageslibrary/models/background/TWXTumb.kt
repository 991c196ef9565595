package com.allalin.pageslibrary.models.background

import com.allalin.pageslibrary.models.TWXTwixlElement

/** A slice of a holder's background, shown from the holder's thumbnail image. */
class TWXTumb(id: String, top: Double, bottom: Double, left: Double, right: Double) :
    TWXTwixlElement(id, top, bottom, left, right, false)
