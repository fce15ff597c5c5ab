package com.p97.logsexporter.data

import androidx.room.Dao
import androidx.room.Query

@Dao
interface LogsDAO {
    @Query("SELECT * FROM Log")
    fun getAll(): List<Log>

    /** Deletes the rows older than the given one. */
    @Query("DELETE FROM Log WHERE logId < :logId")
    fun deleteLogs(logId: Long)

    @Query("DELETE FROM Log")
    fun deleteAllLogs()
}
