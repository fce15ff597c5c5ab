package com.p97.logsexporter.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class Log(
    @PrimaryKey(autoGenerate = true) val logId: Long = 0,
    val date: Long,
    val message: String
) {
    override fun toString() = "${Date(date)} $message\n"
}
