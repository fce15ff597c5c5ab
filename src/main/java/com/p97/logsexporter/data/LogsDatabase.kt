/*
 * Room schema for the stored logs: one auto-numbered table that is read whole, pruned by id or
 * emptied. Room rejects these queries on the main thread unless the builder allows it, so callers
 * run them elsewhere.
 */
package com.p97.logsexporter.data

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase
import java.util.Date

@Entity
data class Log(
    @PrimaryKey(autoGenerate = true) val logId: Long = 0,
    val date: Long,
    val message: String
) {
    /**
     * Date's default text followed by the message, ending in a newline so that joined rows print
     * one per line.
     */
    override fun toString() = "${Date(date)} $message\n"
}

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

@Database(entities = [Log::class], version = 1, exportSchema = false)
abstract class LogsDatabase : RoomDatabase() {
    abstract fun logsDAO(): LogsDAO
}
