package com.allalin.articlelibrary.kits

import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings

/** Debug mode (internal builds), as the settings file says. */
object TWXDebugKit {
    @JvmStatic
    fun isDebugMode(): Boolean = TWXReaderSettings.value("debug_mode") == "true"
}
