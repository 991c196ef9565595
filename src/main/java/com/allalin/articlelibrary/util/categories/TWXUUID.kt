/*
 * Random version-4 UUID, in the usual 36-character hyphenated form.
 */
package com.allalin.articlelibrary.util.categories

import java.util.UUID

/** Random ids. */
object TWXUUID {
    @JvmStatic
    fun UUIDString(): String = UUID.randomUUID().toString()
}
