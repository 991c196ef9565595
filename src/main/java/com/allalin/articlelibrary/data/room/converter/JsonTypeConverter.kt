/*
 * Gives Room a text column form for string maps and the three style layer lists. Each from-method
 * writes JSON through TWXModelJson, and each to-method reads it back through one TypeToken helper.
 * Nulls pass through as null, except that maps read back as empty.
 */
package com.allalin.articlelibrary.data.room.converter

import androidx.room.TypeConverter
import com.allalin.articlelibrary.data.room.models.TWXModelJson
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.google.gson.reflect.TypeToken

/** Stores the image/text libraries and the style layers as JSON text. */
object JsonTypeConverter {
    /**
     * The reified type keeps the generic element type, e.g. List<TWXTextLayer>, so Gson builds
     * layer objects and not plain maps. A null column gives null.
     */
    private inline fun <reified T> read(json: String?): T? =
        if (json == null) null else TWXModelJson.gson.fromJson<T>(json, object : TypeToken<T>() {}.type)

    @JvmStatic @TypeConverter
    fun fromMap(value: HashMap<String, String>?): String? = value?.let { TWXModelJson.toJson(it) }

    /** Never null: the adapters write into an item's libraries (e.g. its "price"). */
    @JvmStatic @TypeConverter
    fun toMap(json: String?): HashMap<String, String>? = read(json) ?: HashMap()

    @JvmStatic @TypeConverter
    fun fromTextLayers(value: List<@JvmSuppressWildcards TWXTextLayer>?): String? = value?.let { TWXModelJson.toJson(it) }

    /**
     * Null when the column is null; unlike toMap there is no empty fallback.
     */
    @JvmStatic @TypeConverter
    fun toTextLayers(json: String?): List<@JvmSuppressWildcards TWXTextLayer>? = read(json)

    @JvmStatic @TypeConverter
    fun fromImageLayers(value: List<@JvmSuppressWildcards TWXImageLayer>?): String? = value?.let { TWXModelJson.toJson(it) }

    @JvmStatic @TypeConverter
    fun toImageLayers(json: String?): List<@JvmSuppressWildcards TWXImageLayer>? = read(json)

    @JvmStatic @TypeConverter
    fun fromLineLayers(value: List<@JvmSuppressWildcards TWXLineLayer>?): String? = value?.let { TWXModelJson.toJson(it) }

    @JvmStatic @TypeConverter
    fun toLineLayers(json: String?): List<@JvmSuppressWildcards TWXLineLayer>? = read(json)
}
