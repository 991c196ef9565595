/*
 * Room entity for a collection's layout, read from the collection_styles table and parcelled as a
 * single JSON string through TWXModelJson.
 */
package com.allalin.articlelibrary.data.room.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** How a collection is laid out: colours, columns, spacing, scroll direction. */
@Entity(tableName = "collection_styles")
class TWXCollectionStyle : Parcelable {
    @PrimaryKey @JvmField var id: String = ""
    @ColumnInfo(name = "project_id") @JvmField var projectId: String? = null
    @ColumnInfo(name = "background_color") @JvmField var backgroundColor: String? = null
    @ColumnInfo(name = "scroll_direction") @JvmField var scrollDirection: String? = null
    /**
     * Defaults to one column; the table column is NOT NULL, so a value is always stored.
     */
    @ColumnInfo(name = "number_of_columns") @JvmField var numberOfColumns: Int = 1
    @ColumnInfo(name = "spacing_vertical") @JvmField var spacingVertical: Double = 0.0

    override fun describeContents(): Int = 0

    /**
     * Writes the whole style as JSON; CREATOR reads it back with the same Gson, so the two must
     * stay paired.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = TWXModelJson.write(this, dest)

    companion object {
        @JvmField val CREATOR = TWXModelJson.creator(TWXCollectionStyle::class.java)
    }
}
