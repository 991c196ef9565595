package com.allalin.articlelibrary.kits

import android.content.Context
import org.json.JSONObject
import java.io.File

/** The app's directories and small file helpers. */
object TWXFileKit {

    /** Directory of the app's databases, ending with "/". */
    @JvmStatic
    fun databasePath(context: Context): String = context.filesDir.absolutePath + "/databases/"

    /** Directory of the project's HTML templates. */
    @JvmStatic
    fun templatesPath(context: Context?): String = context!!.filesDir.absolutePath + "/templates"

    /** Directory of one project's downloaded files. */
    @JvmStatic
    fun projectPath(context: Context, projectId: String): String = context.filesDir.absolutePath + "/projects/" + projectId

    @JvmStatic
    fun cachePath(context: Context): String = context.cacheDir.absolutePath

    @JvmStatic
    fun createDirectory(path: String): Boolean {
        val dir = File(path)
        return dir.isDirectory || dir.mkdirs()
    }

    @JvmStatic
    fun fileExists(path: String?): Boolean = path != null && File(path).exists()

    @JvmStatic
    fun readJsonObjectFromFile(path: String?): JSONObject = JSONObject(File(path!!).readText())

    /** Deletes what is inside a directory (keeping the directory), or the file itself. */
    @JvmStatic
    fun deleteRecursive(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach { it.deleteRecursively() }
        } else {
            file.delete()
        }
    }

    @JvmStatic
    fun formattedFileSize(size: Long): String = TWXDiskUsageKit.readableFileSize(size)
}
