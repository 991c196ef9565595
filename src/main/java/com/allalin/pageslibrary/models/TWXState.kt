package com.allalin.pageslibrary.models

/** One state of a multi-state object, holding the elements shown in that state. */
class TWXState(id: String, top: Double, bottom: Double, left: Double, right: Double) :
    TWXMediaHolder(id, top, bottom, left, right, true)
