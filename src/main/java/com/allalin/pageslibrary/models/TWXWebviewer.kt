package com.allalin.pageslibrary.models

/** A web viewer element placed on a page or in a scrollable. */
class TWXWebviewer(id: String, top: Double, bottom: Double, left: Double, right: Double) :
    TWXTwixlElement(id, top, bottom, left, right, false)
