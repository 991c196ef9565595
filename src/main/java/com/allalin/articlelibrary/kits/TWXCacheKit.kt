package com.allalin.articlelibrary.kits

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Clears cached data: web cookies and storage, a project's files. */
object TWXCacheKit {

    @JvmStatic
    fun clearWebCache() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }

    /** Deletes the project's downloaded files off the main thread, then calls back on the main thread. */
    @JvmStatic
    fun cleanupProjectDirectory(context: Context?, project: TWXProject, callback: TWXCallback?) {
        val dir = if (context != null) File(TWXFileKit.projectPath(context, project.id)) else null
        CoroutineScope(Dispatchers.IO).launch {
            dir?.deleteRecursively()
            withContext(Dispatchers.Main) { callback?.callback() }
        }
    }
}
