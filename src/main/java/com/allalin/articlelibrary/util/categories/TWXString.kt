/*
 * Turns null into an empty string for callers that need a non-null value.
 */
package com.allalin.articlelibrary.util.categories

/** String helpers. */
object TWXString {
    @JvmStatic
    fun safeEmptyString(value: String?): String = value ?: ""
}
