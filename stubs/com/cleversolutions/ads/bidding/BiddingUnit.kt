/*
 * Stand-in for the mediation host's bidding classes (the host is the maker's own SDK and is not
 * used): a unit records its bid or failure and hands it to its listener; the price of a network
 * that the unit estimates comes from networkECPM, set by a test or the example.
 */
package com.cleversolutions.ads.bidding

import android.os.SystemClock
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.Reporter

class BidRequest

class BidResponse(val cpm: Double)

class AuctionNotice

abstract class BiddingUnit(val type: Int, val data: MediationInfo) : Reporter() {
    open var demandSource = ""
    var priceAccuracy = 0
    var agent: MediationAgent? = null
    var lastPrice = 0.0
        private set
    var bid: BidResponse? = null
        set(value) {
            field = value
            if (value != null) lastPrice = value.cpm
        }
    private var expiresAt = Long.MAX_VALUE
    val isExpired: Boolean
        get() = SystemClock.elapsedRealtime() >= expiresAt

    abstract fun bid(request: BidRequest)

    abstract fun initAgent(): MediationAgent

    open fun tryConnectingMediation(mediation: String, data: MediationInfo) = false

    open fun onLoaded(agent: MediationAgent) {
        report("bid ${bid?.cpm} $demandSource")
    }

    open fun sendLossNotice(notice: AuctionNotice) {}

    open fun isAdCached() = bid != null && !isExpired

    fun initAgentOnBidRequest(agent: MediationAgent) {
        this.agent = agent
    }

    fun setSelfLoadListenerFor(agent: MediationAgent) {
        agent.loadListener = this
    }

    fun onBidRequestFailed(message: String) {
        resetBid()
        report("bid failed $message")
    }

    fun setExpiredDelay() {
        expiresAt = SystemClock.elapsedRealtime() + EXPIRED_DELAY
    }

    fun resetBid() {
        bid = null
        expiresAt = Long.MAX_VALUE
    }

    fun findNetworkECPM(net: String, type: Int) = networkECPM[net] ?: 0.0

    companion object {
        const val EXPIRED_DELAY = 30 * 60_000L
        val networkECPM = HashMap<String, Double>()
    }
}
