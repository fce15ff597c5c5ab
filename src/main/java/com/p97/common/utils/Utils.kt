/*
 * Small stateless Android helpers: a debug log under one tag, an input filter that strips emoji,
 * soft keyboard hiding, copy and paste blocking for text fields, and a shortcut to an app's system
 * settings page.
 */
package com.p97.common.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun myLog(message: String) {
    Log.d("P97", message)
}

/** Drops emoji (surrogate pairs and other symbols). */
class EmojiExcludeFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = source.subSequence(start, end).filterNot {
            // Character.getType returns an Int, so it is narrowed to match the Byte constants. Any
            // surrogate char is dropped, including both halves of a pair.
            Character.getType(it).toByte() in listOf(Character.SURROGATE, Character.OTHER_SYMBOL)
        }
        // Null tells the EditText to keep the input as typed. Input with nothing to drop returns
        // null: for "ab", 2 of 2 chars are kept, and 2 < 2 is false.
        return kept.takeIf { it.length < end - start }
    }
}

object KeyboardUtils {
    fun hideSoftKeyboard(activity: Activity) {
        activity.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }
}

/** No long press, no selection or insertion menu: no copy or paste. */
fun EditText.disableCopyPaste() {
    isLongClickable = false
    val noMenu = object : ActionMode.Callback {
        // Returning false here stops either action mode from starting at all.
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
        override fun onDestroyActionMode(mode: ActionMode?) {}
    }
    customSelectionActionModeCallback = noMenu
    customInsertionActionModeCallback = noMenu
}

fun Context.openApplicationDetails(packageName: String) {
    // Meant for an Activity receiver, since a non-Activity Context needs FLAG_ACTIVITY_NEW_TASK to
    // start an activity.
    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
}
