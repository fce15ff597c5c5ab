/*
 * Looks up fragment strings either by id or, at run time, by resource name, and falls back to the
 * name itself; the name lookup needs an attached fragment.
 */
package com.p97.i18n.utils

import androidx.fragment.app.Fragment

fun Fragment.getLocalizedString(resId: Int): String = getString(resId)

/** The string resource named by the key, or the key itself when there is none. */
fun Fragment.getLocalizedString(key: String): String {
    val resId = resources.getIdentifier(key, "string", requireContext().packageName)
    return if (resId == 0) key else getString(resId)
}
