/*
 * Detects the two-fling gesture that opens the log export; the only state kept between flings is
 * one flag.
 */
package com.p97.logsexporter

import android.view.GestureDetector
import android.view.MotionEvent

/** Succeeds on a fling left of swipeLeft px or more, then one down of swipeDown px or more. */
class LogGestureListener(private val swipeLeft: Int, private val swipeDown: Int) :
    GestureDetector.SimpleOnGestureListener() {

    private var successListener: () -> Unit = {}
    private var swipedLeft = false

    fun setSuccessListener(listener: () -> Unit) {
        successListener = listener
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 == null) return false
        // The flag comes from the previous fling, so any fling in between resets it. For example,
        // with swipeLeft 100 and swipeDown 300, a 200 px left fling sets the flag and a following
        // 350 px down fling succeeds.
        if (swipedLeft && e2.y - e1.y >= swipeDown) successListener()
        swipedLeft = e1.x - e2.x >= swipeLeft
        return true
    }
}
