/*
 * Queues analytics events and lets a dispatch work on a fixed batch. updateSessionId tags every
 * untagged row, and the count and per-event reads then see only that batch. The batch is then
 * deleted, or untagged so that the next tagging claims it again. Rows inserted meanwhile stay
 * untagged.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXAnalytics

/** Analytics events of the new platform provider; a dispatch tags the pending rows with a session id. */
@Dao
interface TWXAnalyticsDao {
    @Insert
    fun insert(analytics: TWXAnalytics)

    /**
     * Spans every session and the untagged rows.
     */
    @Query("SELECT DISTINCT event FROM analytics")
    fun getEventKeys(): List<String?>?

    @Query("UPDATE analytics SET session_id = :sessionId WHERE session_id IS NULL")
    fun updateSessionId(sessionId: String?)

    /**
     * A null sessionId counts 0, since "= NULL" is never true in SQL.
     */
    @Query("SELECT COUNT(*) FROM analytics WHERE session_id = :sessionId")
    fun getCountForSessionID(sessionId: String?): Int

    @Query("SELECT * FROM analytics WHERE event = :event AND session_id = :sessionId ORDER BY id")
    fun getAnalyticsByEvent(event: String?, sessionId: String?): List<TWXAnalytics?>?

    @Query("DELETE FROM analytics WHERE session_id = :sessionId")
    fun deleteBySessionId(sessionId: String?)

    /**
     * Untagged rows are pending again for the next updateSessionId.
     */
    @Query("UPDATE analytics SET session_id = NULL WHERE session_id = :sessionId")
    fun clearSessionId(sessionId: String?)
}
