/*
 * Stand-in for the mediation host's handler (the host is the maker's own SDK and is not used):
 * posts to Android's main looper, after the delay when one is given.
 */
package com.cleversolutions.basement

import android.os.Handler
import android.os.Looper

object CASHandler {
    fun main(action: Runnable) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun main(delay: Long, action: Runnable) {
        Handler(Looper.getMainLooper()).postDelayed(action, delay)
    }
}
