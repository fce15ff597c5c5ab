/*
 * Exports stored logs and wires a gesture that triggers a callback. loadLogs runs on an IO
 * coroutine scope: it reads every log, keeps the newest ones, turns their text into HTML, writes
 * it to a cache file and offers it through a send intent with a FileProvider URI. initGestures
 * routes a view's touch events to a detector whose swipe thresholds come from the screen size. The
 * touches only reach that detector once initGestures has assigned it.
 */
package com.p97.logsexporter

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.text.Html
import android.text.SpannedString
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.view.GestureDetectorCompat
import com.p97.logsexporter.data.Log
import com.p97.logsexporter.data.LogsDAO
import com.p97.logsexporter.data.LogsDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val QUANTITY_OF_SHARED_LOGS = 1000

@Suppress("DEPRECATION")
class LogsExporterManager(database: LogsDatabase) {

    private lateinit var gestureDetector: GestureDetectorCompat
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later exports and
     * deletes still run.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dao: LogsDAO = database.logsDAO()

    /**
     * Load all logs, write them as html to a cache file and share it by e-mail
     * @param activity used for the cache directory and to start the e-mail intent
     * @param startPeriod currently not used, by default 24 hours before now
     */
    fun loadLogs(activity: Activity, startPeriod: Long = System.currentTimeMillis() - (1000 * 60 * 60 * 24)) {
        coroutineScope.launch {
            // Sorting newest first makes the subList below keep the most recent entries.
            var logs = dao.getAll().sortedByDescending { it.date }

            //keep only the newest logs and delete the older ones
            if (logs.size >= QUANTITY_OF_SHARED_LOGS) {
                // For example, 1500 logs keep indices 0 to 999, which are the 1000 newest, and
                // logs[999], the oldest one kept, gives the id passed to deleteLogs.
                logs = logs.subList(0, QUANTITY_OF_SHARED_LOGS)
                dao.deleteLogs(logs[logs.size - 1].logId)
            }

            //format to html
            val htmlString = SpannedString.valueOf(getLogsAsString(logs))
            // With no spans on the text, toHtml only wraps and escapes it as HTML paragraphs.
            val result = Html.toHtml(htmlString, Html.FROM_HTML_MODE_COMPACT)

            //write data to the cache file
            val filePath = File(activity.cacheDir.absolutePath, "Logs.html")
            // Each export overwrites the same Logs.html, and use closes the stream even if the
            // write throws.
            filePath.outputStream().use {
                it.write(result.toByteArray())
            }
            sendLogToEmail(activity, filePath)
        }
    }

    /**
     * Delete all logs
     */
    fun deleteLogs() {
        coroutineScope.launch {
            dao.deleteAllLogs()
        }
    }

    /**
     * Concatenates each log's toString output, newest first, with no separator added between
     * entries.
     */
    private fun getLogsAsString(logs: List<Log>): String {
        return buildString {
            logs.sortedByDescending { it.date }.forEach {
                append(it.toString())
            }
        }
    }

    private fun sendLogToEmail(activity: Activity, logFile: File) {
        // The authority must match a provider declared as the package name plus ".provider" whose
        // paths cover the cache directory.
        val fileURI = FileProvider.getUriForFile(
            activity,
            activity.applicationContext.packageName + ".provider",
            logFile
        )

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "message/rfc822"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Lets the receiving app read the content URI without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_SUBJECT, "Logs")
        intent.putExtra(Intent.EXTRA_STREAM, fileURI)

        // If no app handles the intent, the exception is only printed, and the cache directory
        // delete is skipped.
        try {
            activity.startActivity(intent)
            activity.cacheDir.delete()
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }
    }

    fun initGestures(
        activity: Activity,
        view: View,
        block: () -> Unit
    ) {
        // Returning true consumes every touch on the view.
        view.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }

        val displayMetrics = DisplayMetrics()
        // On API 30 and above the real metrics come from activity.display. If that is null, the
        // width and height stay zero and so do both thresholds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.getRealMetrics(displayMetrics)
        } else {
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        // For example, a 1080 by 2400 screen gives swipeLeft 360 and swipeDown 1600.
        val swipeLeft = (displayMetrics.widthPixels / 3.0).toInt()
        val swipeDown = (displayMetrics.heightPixels / 1.5).toInt()

        val gestureListener = LogGestureListener(swipeLeft, swipeDown).apply {
            setSuccessListener {
                block()
            }
        }
        gestureDetector = GestureDetectorCompat(activity, gestureListener)
    }
}
