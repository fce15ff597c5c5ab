package com.p97.logsexporter.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Log::class], version = 1, exportSchema = false)
abstract class LogsDatabase : RoomDatabase() {
    abstract fun logsDAO(): LogsDAO
}
