/*
 * Holds the PDF viewer's settings and carries them between activities as a Parcel. Path, title and
 * key are fixed at construction, and the rest are mutable fields set afterwards. writeToParcel and
 * CREATOR must handle the fields in the same order, so a field added to one needs the same place
 * in the other.
 */
package com.allalin.pdflibrary.models

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.allalin.pdflibrary.handler.TWXPdfIHandler

/** What the PDF viewer shows and how: file, title, password key, start page, toolbar look, handler. */
class TWXPdfReaderOptions private constructor(val path: String?, val title: String?, val key: String) : Parcelable {

    constructor(context: Context?, path: String?, title: String?, key: String) : this(path, title, key)

    var page: Int = 0
    var handler: TWXPdfIHandler? = null
    var titleSize: Float = 0f
    var toolbarIconTintColor: Int = Color.BLACK
    var toolbarTextColor: Int = Color.BLACK
    var toolbarColor: Int = Color.WHITE
    var backgroundColor: Int = Color.WHITE
    var focusBackground: Int = Color.BLACK
    var isToolbarShareButtonVisible: Boolean = false
    var titleTypefacePath: String? = null

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)
        dest.writeString(key)
        dest.writeInt(page)
        // A null handler is written, and read back, as null.
        dest.writeParcelable(handler, flags)
        dest.writeFloat(titleSize)
        dest.writeInt(toolbarIconTintColor)
        dest.writeInt(toolbarTextColor)
        dest.writeInt(toolbarColor)
        dest.writeInt(backgroundColor)
        dest.writeInt(focusBackground)
        // The boolean is written as 1 or 0; reading treats only 1 as true.
        dest.writeInt(if (isToolbarShareButtonVisible) 1 else 0)
        dest.writeString(titleTypefacePath)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TWXPdfReaderOptions> {
        override fun createFromParcel(parcel: Parcel): TWXPdfReaderOptions {
            // A null key read back becomes an empty string, since key cannot be null.
            val options = TWXPdfReaderOptions(parcel.readString(), parcel.readString(), parcel.readString() ?: "")
            options.page = parcel.readInt()
            // Read with the loader of TWXPdfIHandler's class, which must also be able to load the
            // handler's concrete class.
            options.handler = parcel.readParcelable(TWXPdfIHandler::class.java.classLoader)
            options.titleSize = parcel.readFloat()
            options.toolbarIconTintColor = parcel.readInt()
            options.toolbarTextColor = parcel.readInt()
            options.toolbarColor = parcel.readInt()
            options.backgroundColor = parcel.readInt()
            options.focusBackground = parcel.readInt()
            options.isToolbarShareButtonVisible = parcel.readInt() == 1
            options.titleTypefacePath = parcel.readString()
            return options
        }

        override fun newArray(size: Int): Array<TWXPdfReaderOptions?> = arrayOfNulls(size)
    }
}
