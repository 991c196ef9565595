package com.allalin.articlelibrary.data.room.models

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.kits.TWXFileKit
import java.io.File

/** A font of the project; its file comes in the resources package, under fonts/ ([localFile]). */
@Entity(tableName = "custom_fonts")
class TWXCustomFont {
    @PrimaryKey @JvmField var id: String = ""
    @ColumnInfo(name = "project_id") @JvmField var projectId: String? = null
    @JvmField var name: String? = null
    @ColumnInfo(name = "file_name") @JvmField var fileName: String? = null

    fun localFile(context: Context): File =
        File(TWXFileKit.templatesPath(context), "fonts/" + if (fileName.isNullOrEmpty()) id else fileName)

    /** Path of the downloaded font file, null while it is not there. */
    fun getFontPath(context: Context): String? = localFile(context).takeIf { it.exists() }?.path
}
