package com.allalin.articlelibrary.data.room.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.TWXFileKit
import java.io.File
import java.util.Date

/**
 * A content item of a collection. Downloaded content lives in [localFolder]: a package (zip) is
 * unpacked there with its index.html, any other content is stored under its URL's file name.
 */
@Entity(tableName = "content_items")
class TWXContentItem : Parcelable {
    @PrimaryKey @JvmField var id: String = ""
    @ColumnInfo(name = "project_id") @JvmField var projectId: String = ""
    @ColumnInfo(name = "collection_id") @JvmField var collectionId: String? = null
    @ColumnInfo(name = "item_style_id") @JvmField var itemStyleId: String? = null
    @JvmField var name: String? = null
    @JvmField var title: String? = null
    @ColumnInfo(name = "content_type") @JvmField var contentType: String? = null
    @ColumnInfo(name = "content_data") @JvmField var contentData: String? = null
    @ColumnInfo(name = "target_collection_id") @JvmField var targetCollectionId: String? = null
    @ColumnInfo(name = "has_content") @JvmField var hasContent: Boolean = false
    @ColumnInfo(name = "content_size") @JvmField var contentSize: Long = 0
    @ColumnInfo(name = "disk_usage") @JvmField var diskUsage: Long = 0
    @ColumnInfo(name = "image_library") @JvmField var imageLibrary: HashMap<String, String>? = HashMap()
    @ColumnInfo(name = "text_library") @JvmField var textLibrary: HashMap<String, String>? = HashMap()
    @ColumnInfo(name = "order_position") @JvmField var orderPosition: Int = 0
    @ColumnInfo(name = "is_free") @JvmField var free: Boolean = false
    @ColumnInfo(name = "product_identifier") @JvmField var productIdentifier: String? = null
    @ColumnInfo(name = "purchase_title") @JvmField var purchaseTitle: String? = null
    @ColumnInfo(name = "purchase_info") @JvmField var purchaseInfo: String? = null
    @ColumnInfo(name = "article_url") @JvmField var articleUrl: String = ""
    @ColumnInfo(name = "sharing_text") @JvmField var sharingText: String? = null
    @ColumnInfo(name = "content_url_string") @JvmField var contentUrlString: String? = null
    @ColumnInfo(name = "is_packaged") @JvmField var isPackaged: Boolean = false
    @ColumnInfo(name = "content_template") @JvmField var contentTemplate: String? = null
    @ColumnInfo(name = "last_visit") @JvmField var lastVisit: Date? = null

    var isFree: Boolean
        @JvmName("isFreeValue") get() = free
        @JvmName("setFreeValue") set(value) { free = value }

    fun getId(): String = id

    fun getTargetCollectionId(): String? = targetCollectionId

    /** The id whose content size counts for this item: items carry their own content. */
    fun getTargetId(): String = id

    fun getHasContent(): Boolean = hasContent

    fun getImageLibrary(): HashMap<String, String>? = imageLibrary

    fun getTextLibrary(): HashMap<String, String>? = textLibrary

    fun isFree(): Boolean = free

    /** Free items, and paid ones whose product was bought on this device, are purchased. */
    fun isPurchased(context: Context?): Boolean {
        if (free) return true
        val product = productIdentifier ?: return false
        return context != null && TWXPreferences.registeredPurchases(context).contains(product)
    }

    fun localFolder(context: Context): File = File(TWXFileKit.projectPath(context, projectId), "items/$id")

    fun localFolderPath(fileName: String, context: Context): String = File(localFolder(context), fileName).path

    /** The downloaded file of unpackaged content (named after the content URL), or the package folder. */
    fun localPath(context: Context?): String {
        if (isPackaged) return localFolder(context!!).path
        val fileName = contentUrlString?.substringBefore('?')?.substringAfterLast('/')
        return localFolderPath(if (fileName.isNullOrEmpty()) "content" else fileName, context!!)
    }

    /** The local file to open: a package's index.html, else [localPath]. */
    fun localURL(context: Context?): String? =
        if (isPackaged) localFolderPath("index.html", context!!) else localPath(context)

    /** A template article's package holds index.json, rendered to index.html when it is shown. */
    fun isDownloaded(context: Context?): Boolean = !hasContent || File(localURL(context)!!).exists() ||
        (isPackaged && File(localFolderPath("index.json", context!!)).exists())

    /** Null when the item can be shown, else the message saying why not. */
    fun validationErrors(context: Context?): String? {
        if (!hasContent || !contentUrlString.isNullOrEmpty() || isDownloaded(context)) return null
        return context!!.getString(R.string.error_no_content_available)
    }

    /** The cover image (image library key "cover", else its first image); online adds "&size=<px>" to fetch. */
    fun getCoverImageUrl(online: Boolean, width: Int, height: Int): String? {
        val url = imageLibrary?.get("cover") ?: imageLibrary?.values?.firstOrNull { it.isNotEmpty() } ?: return null
        if (!online) return url
        return url + (if (url.contains('?')) "" else "?") + "&size=" + maxOf(width, height)
    }

    /** The files may go unless the item's collection is kept offline. */
    fun mayBeDeleted(database: TWXDatabase): Boolean =
        database.collectionsDao().getById(collectionId)?.offline != true

    fun clearDiskCache(context: Context) {
        localFolder(context).deleteRecursively()
    }

    override fun equals(other: Any?): Boolean =
        other === this || (other is TWXContentItem && TWXModelJson.toJson(this) == TWXModelJson.toJson(other))

    override fun hashCode(): Int = id.hashCode()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = TWXModelJson.write(this, dest)

    companion object {
        @JvmField val CREATOR = TWXModelJson.creator(TWXContentItem::class.java)
    }
}
