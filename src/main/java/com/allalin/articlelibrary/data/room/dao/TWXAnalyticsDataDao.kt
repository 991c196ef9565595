/*
 * Holds the pending events of the platform provider in analytics_data, worked through in batches.
 * updateSessionId claims all untagged rows for a session, the count and per-event reads serve that
 * batch, and deleteBySessionId or clearSessionId closes it.
 */
package com.allalin.articlelibrary.data.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.allalin.articlelibrary.data.room.models.TWXAnalyticsData

/** Analytics events of the platform provider; a dispatch tags the pending rows with a session id. */
@Dao
interface TWXAnalyticsDataDao {
    @Insert
    fun insert(analyticsData: TWXAnalyticsData)

    /**
     * Not limited to a session, so it can name an event with no rows in the current batch; the
     * per-event read then returns an empty list.
     */
    @Query("SELECT DISTINCT event FROM analytics_data")
    fun getEventKeys(): List<String?>?

    @Query("UPDATE analytics_data SET session_id = :sessionId WHERE session_id IS NULL")
    fun updateSessionId(sessionId: String?)

    /**
     * 0 when the tagging found no pending rows, or when sessionId is null.
     */
    @Query("SELECT COUNT(*) FROM analytics_data WHERE session_id = :sessionId")
    fun getCountThatHaveSessionId(sessionId: String?): Int

    @Query("SELECT * FROM analytics_data WHERE event = :event AND session_id = :sessionId ORDER BY id")
    fun getAnalyticsDataByEvent(event: String?, sessionId: String?): List<TWXAnalyticsData?>?

    @Query("DELETE FROM analytics_data WHERE session_id = :sessionId")
    fun deleteBySessionId(sessionId: String?)

    /**
     * With a null sessionId nothing matches and no row changes.
     */
    @Query("UPDATE analytics_data SET session_id = NULL WHERE session_id = :sessionId")
    fun clearSessionId(sessionId: String?)
}
