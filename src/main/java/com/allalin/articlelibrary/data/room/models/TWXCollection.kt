/*
 * Room entity for one collection row, also passed around as a Parcelable whose parcel form is its
 * JSON from TWXModelJson. The @JvmName annotations give the isOffline and isFree properties JVM
 * names that do not clash with the plain functions isOffline() and isFree(). isPurchased reads the
 * purchases recorded in TWXPreferences.
 */
package com.allalin.articlelibrary.data.room.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.data.userSettings.TWXPreferences

/** A collection of content items, shown as browse grid or detail pager ([openCollectionAs]). */
@Entity(tableName = "collections")
class TWXCollection : Parcelable {
    @PrimaryKey @JvmField var id: String = ""
    @ColumnInfo(name = "project_id") @JvmField var projectId: String = ""
    @JvmField var title: String? = null
    @JvmField var name: String? = null
    @ColumnInfo(name = "is_root") @JvmField var isRoot: Boolean = false
    @ColumnInfo(name = "is_offline") @JvmField var offline: Boolean = false
    @ColumnInfo(name = "is_atomic") @JvmField var isAtomic: Boolean = false
    @ColumnInfo(name = "open_collection_as") @JvmField var openCollectionAs: String? = null
    @ColumnInfo(name = "collection_style_id") @JvmField var collectionStyleId: String? = null
    @ColumnInfo(name = "requires_entitlements") @JvmField var requiresEntitlements: Boolean = false
    @ColumnInfo(name = "is_free") @JvmField var free: Boolean? = false
    @ColumnInfo(name = "product_identifier") @JvmField var productIdentifier: String? = null
    @ColumnInfo(name = "purchase_title") @JvmField var purchaseTitle: String? = null
    @ColumnInfo(name = "purchase_info") @JvmField var purchaseInfo: String? = null

    val isOffline: Boolean
        @JvmName("isOfflineValue") get() = offline

    var isFree: Boolean?
        @JvmName("isFreeValue") get() = free
        @JvmName("setFreeValue") set(value) { free = value }

    fun getId(): String = id

    fun isOffline(): Boolean = offline

    fun setOffline(offline: Boolean) { this.offline = offline }

    fun isFree(): Boolean? = free

    /** Free collections, and paid ones whose product was bought on this device, are purchased. */
    fun isPurchased(context: Context?): Boolean {
        // Both null and true count as purchased; only an explicit false goes on to check the
        // product.
        if (free != false) return true
        // A paid collection without a product id is never purchased.
        val product = productIdentifier ?: return false
        // Without a context the stored purchases cannot be read, so the answer is false; for
        // example, product "x" counts only once registerPurchase has stored "x".
        return context != null && TWXPreferences.registeredPurchases(context).contains(product)
    }

    override fun describeContents(): Int = 0

    /**
     * The whole object goes into the parcel as one JSON string, and CREATOR reads it back with the
     * same Gson, so these two must stay paired.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = TWXModelJson.write(this, dest)

    companion object {
        @JvmField val CREATOR = TWXModelJson.creator(TWXCollection::class.java)
    }
}
