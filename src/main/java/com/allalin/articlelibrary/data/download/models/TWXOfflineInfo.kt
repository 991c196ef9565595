package com.allalin.articlelibrary.data.download.models

/**
 * Result of the offline check of collections: sizes in bytes, what is still to fetch and the space allowed.
 */
class TWXOfflineInfo {
    var totalSize: Long = 0
    var toDownload: Long = 0
    var fileSizes: MutableMap<String?, Long?>? = HashMap()
    var imageSizes: MutableMap<String?, Int?>? = HashMap()
    var throwable: Throwable? = null
    var maxSize: Long = 0
    var articleCount: Int = 0
}
