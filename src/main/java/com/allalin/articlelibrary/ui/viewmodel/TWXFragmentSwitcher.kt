package com.allalin.articlelibrary.ui.viewmodel

import android.os.Bundle

/** Shows another fragment of a dialog screen: index as in ARG_START_FRAGMENT_ID, a back-stack tag and its arguments. */
interface TWXFragmentSwitcher {
    fun switchFragment(index: Int, tag: String, args: Bundle?)
}
