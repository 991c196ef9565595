package com.allalin.articlelibrary.kits

import com.allalin.articlelibrary.R

/** The app's themes. */
object TWXThemeKit {
    /** Theme of the alert dialogs. */
    @JvmStatic
    fun dialogTheme(): Int = R.style.TWXAlertDialogTheme
}
