/* Stand-in for the FairBid SDK's logger and ad types (an ad service, served by no registry). */
package com.fyber.fairbid.internal

object Logger {
    var debug = false
    var automation = false

    fun setDebugLogging(debug: Boolean) { this.debug = debug }
    fun enableAutomationLogging() { automation = true }
    fun disableAutomationLogging() { automation = false }
}

class Constants {
    enum class AdType
}
