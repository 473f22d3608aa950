/* Stand-in for the FairBid SDK's adapter scan (an ad service, served by no registry): the adapter classes found, set by a test or the example. */
package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.mediation.abstr.NetworkAdapter

object AdapterScanner {
    val found = ArrayList<Class<out NetworkAdapter>>()

    fun a(): List<Class<out NetworkAdapter>> = found
}
