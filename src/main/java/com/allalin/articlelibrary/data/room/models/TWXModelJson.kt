/*
 * Holds one shared Gson that turns models into JSON and back. write and creator pair up so that a
 * Parcelable model travels as a single string, and toJson gives the string TWXContentItem compares
 * in equals.
 */
package com.allalin.articlelibrary.data.room.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Date

/** JSON form of the models: parcels them, compares them by value and backs the Room JSON converters. */
object TWXModelJson {
    /**
     * serializeNulls keeps null fields in the output, so two models that differ only by a null
     * field give different strings. Dates are written as epoch milliseconds instead of Gson's
     * default text form.
     */
    @JvmStatic
    val gson: Gson = GsonBuilder().serializeNulls().registerTypeAdapter(Date::class.java, object : TypeAdapter<Date>() {
        override fun write(out: JsonWriter, value: Date?) {
            if (value == null) out.nullValue() else out.value(value.time)
        }

        override fun read(reader: JsonReader): Date? {
            // A JSON null has to be consumed with nextNull before returning, or the reader stays
            // on that token.
            if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return null }
            return Date(reader.nextLong())
        }
    }).create()

    @JvmStatic
    fun toJson(model: Any?): String = gson.toJson(model)

    @JvmStatic
    fun write(model: Any, parcel: Parcel) = parcel.writeString(gson.toJson(model))

    @JvmStatic
    fun <T> creator(cls: Class<T>): Parcelable.Creator<T> = object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T = gson.fromJson(source.readString(), cls)

        // Builds a typed array through reflection because T is erased at runtime.
        @Suppress("UNCHECKED_CAST")
        override fun newArray(size: Int): Array<T?> = java.lang.reflect.Array.newInstance(cls, size) as Array<T?>
    }
}
