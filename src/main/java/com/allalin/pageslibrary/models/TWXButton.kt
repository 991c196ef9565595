/*
 * Holds a positioned element's list of actions and two strings, normal and click, plus a flag
 * saying whether normal is visible. The flag starts false, reset sets it true and toggle flips it.
 */
package com.allalin.pageslibrary.models

import java.io.Serializable

class TWXButton(id: String, top: Double, bottom: Double, left: Double, right: Double) :
    TWXTwixlElement(id, top, bottom, left, right, false), Serializable {
    val actions = ArrayList<TWXAction>()
    var normal = ""
    var click: String = ""
    private var normalIsVisible: Boolean = false

    fun addAction(action: TWXAction) {
        actions.add(action)
    }

    fun normalIsVisible(): Boolean {
        return normalIsVisible
    }

    fun toggle() {
        normalIsVisible = !normalIsVisible
    }

    fun reset() {
        normalIsVisible = true
    }

    fun isValid(): Boolean {
        return isValidWidthHeight
    }

    /**
     * A null parent matches none of the branches and falls through to 0.
     */
    public override fun getElevation(parent: TWXMediaHolder?): Int {
        when (parent) {
            is TWXPage -> return 21
            is TWXState -> return 21
            is TWXScrollable -> return 12
        }
        return 0
    }
}
