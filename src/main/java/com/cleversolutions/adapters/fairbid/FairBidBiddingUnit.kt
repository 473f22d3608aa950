/*
 * Loads a FairBid ad for one placement and turns its impression data into a bid.
 * tryConnectingMediation claims "dt" entries, keeping their MediationInfo and giving their net
 * names to FairBidHelper. bid creates an agent for the ad type and starts loading it with this
 * unit listening. onLoaded then names the demand source, derives the CPM, attaches the matching
 * MediationInfo and publishes the BidResponse. Once the bid has expired, a loss notice disposes
 * the agent and resets the bid.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason

internal class FairBidBiddingUnit(adType: Int, data: MediationInfo, private val placement: String) :
    BiddingUnit(adType, data) {

    override var demandSource = "Fyber"
    /**
     * Filled only by tryConnectingMediation; onLoaded searches it for the entry whose net equals
     * the demand source.
     */
    private val mediationInfos = ArrayList<MediationInfo>(8)

    override fun tryConnectingMediation(mediation: String, data: MediationInfo): Boolean {
        if (mediation == "dt") {
            mediationInfos.add(data)
            FairBidHelper.fallbackNetworks.add(data.net)
            return true
        }
        return false
    }

    override fun bid(request: BidRequest) {
        // Ad type: 1 banner, 2 interstitial, 4 rewarded
        val agent = when (type) {
            1 -> FairBidBannerAgent(placement)
            2 -> FairBidInterstitialAgent(placement)
            4 -> FairBidRewardedAgent(placement)
            else -> throw NotImplementedError()
        }

        initAgentOnBidRequest(agent)
        setSelfLoadListenerFor(agent)
        agent.beginRequest()
    }

    /**
     * Relies on bid having set agent; otherwise the !! throws.
     */
    override fun initAgent() = agent!!

    override fun onLoaded(agent: MediationAgent) {
        // Loads from an agent this unit no longer holds are ignored.
        if (this.agent != agent) return
        val handle = agent as? FairBidAdHandle
        val ai: ImpressionData? = handle?.impressionData
        if (ai == null) {
            onBidRequestFailed("Loaded but ad info is null")
            return
        }
        // DemandSource
        demandSource = ai.renderingSdk ?: "Fyber"
        // The SDK name is replaced by the mapped value of the first network whose marketingName
        // matches it; with no match the name stays as it is, and a null rendering SDK becomes
        // "Fyber".
        for (rawSDK in FairBidHelper.getNetworkNames()) {
            if (rawSDK.key.marketingName == demandSource) {
                demandSource = rawSDK.value
                break
            }
        }
        // Price
        val cpm: Double
        if (ai.netPayout > 0.0) {
            // Price reported by the network
            priceAccuracy = 1
            // netPayout is per impression, so a payout of 0.002 gives a CPM of 2.0.
            cpm = ai.netPayout * 1000.0
        } else {
            agent.warning("Loaded with unknown price from $demandSource")
            // Estimated price
            priceAccuracy = 2
            // Without a payout, Facebook uses its known eCPM for this type, other sources use the
            // last price if it is positive, and otherwise 0.001.
            cpm = when {
                demandSource == "Facebook" -> findNetworkECPM("Facebook", type)
                lastPrice > 0.0 -> lastPrice
                else -> 0.001
            }
        }
        // Found MediationInfo by demandSource Name
        var mediationInfo: MediationInfo? = null
        // The first entry with a matching net wins; with no match, null is attached.
        for (info in mediationInfos) {
            if (info.net == demandSource) {
                mediationInfo = info
                break
            }
        }
        handle.mediationInfo = mediationInfo
        // Apply bid
        bid = BidResponse(cpm)
        setExpiredDelay()
        super.onLoaded(agent)
    }

    override fun sendLossNotice(notice: AuctionNotice) {
        // Only an expired bid is acted on; a loss notice for a bid that has not expired does
        // nothing.
        if (isExpired) {
            agent?.log("Loaded ad has Expired")
            (agent as? FairBidAdHandle)?.notifyLoss(
                LossNotificationReason.LostOnPrice
            )
            agent = null
            resetBid()
        }
    }

    override fun isAdCached(): Boolean {
        // Both the unit and its current agent must report a cached ad.
        return super.isAdCached() && agent?.isAdCached() == true
    }

}
