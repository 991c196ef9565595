package com.allalin.articlelibrary.ui.detail.article.util

import java.io.File

/** Where downloaded files of a content item are kept. */
object TWXFileLocator {

    /** The file a PDF named fileName is downloaded to, in the "pdf" folder of the item's folder. */
    @JvmStatic
    fun getDownloadPathForPDF(fileName: String, localFolder: File): File = File(File(localFolder, "pdf"), "$fileName.pdf")
}
