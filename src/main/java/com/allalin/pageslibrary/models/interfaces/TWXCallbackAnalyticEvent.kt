package com.allalin.pageslibrary.models.interfaces

/** Receives an analytics event of a page element: its event name and the element's analytics name. */
fun interface TWXCallbackAnalyticEvent {
    fun onAnalyticEvent(eventName: String?, value: String?)
}
