package com.allalin.articlelibrary.ui.activities.base

/** Actions of the options and hamburger menus that a screen carries out itself. */
interface TWXMenuItemsClickListener {
    fun forceFullReloadWithHUD()
    fun onDetailPageHideTOC()
    fun onDetailPageToggleTOC()
}
