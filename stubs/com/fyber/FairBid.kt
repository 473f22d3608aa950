/*
 * Stand-in for the FairBid SDK's entry point (an ad service, served by no registry): the
 * configuration the adapters build, and the start. Ad requests are answered from fill or failure,
 * set by a test or the example (a fill by default); start throws startError when one is set.
 */
package com.fyber

import android.app.Activity
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure

class FairBid private constructor(val appId: String) {
    val options = LinkedHashSet<String>()

    fun disableAutoRequesting() = apply { options.add("no auto requesting") }
    fun enableLogs() = apply { options.add("logs") }
    fun disableAdvertisingId() = apply { options.add("no advertising id") }
    fun setUserAChild(child: Boolean) = apply { if (child) options.add("child") }

    fun start(activity: Activity) {
        startError?.let { throw it }
        started = this
    }

    companion object {
        var started: FairBid? = null
        var startError: RuntimeException? = null
        var fill = ImpressionData("creative-1", "Fyber Marketplace", 0.002)
        var failure: RequestFailure? = null

        fun hasStarted() = started != null
        fun configureForAppId(appId: String) = FairBid(appId)
    }
}
