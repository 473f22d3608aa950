/*
 * Holds one FairBid banner request for a placement: the view and container that
 * FairBidBannerListener creates or hands over, plus the mediation and impression data set once the
 * ad shows. requestAd clears the previous results and, if FairBid has started, finds the activity
 * and switches to the main thread, where onRequestMainThread passes this agent to the listener.
 * isImpressionCompleted lets the listener decide whether a newer agent may take over the
 * placement's container.
 */
package com.cleversolutions.adapters.fairbid

import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason

internal class FairBidBannerAgent(private val placement: String) : MediationBannerAgent(),
    FairBidAdHandle {

    override var view: FrameLayout? = null
    /**
     * Kept apart from view so that the listener can move the same container to the next agent for
     * this placement.
     */
    var container: FrameLayout? = null
    override var mediationInfo: MediationInfo? = null
    override var impressionData: ImpressionData? = null
    /**
     * Stays false until an impression completes or the agent is disposed; while it is false and
     * the view is attached, the listener rejects new loads for the placement.
     */
    var isImpressionCompleted: Boolean = false
        private set

    override fun onRequestMainThread() {
        FairBidBannerListener.loadBanner(this, placement)
    }

    override fun notifyLoss(reason: LossNotificationReason) {
        disposeAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        impressionData = null
        mediationInfo = null
        // Disposal counts as completed, so a lost or disposed agent never blocks the next load.
        isImpressionCompleted = true
        view = null
    }

    override fun getCreativeIdentifier(): String? {
        return impressionData?.creativeId
    }

    override fun getIdentifier(): String {
        return mediationInfo?.identifier ?: super.getIdentifier()
    }

    override fun getNetwork(): String {
        return mediationInfo?.net ?: "Fyber"
    }

    override fun getVersionInfo() = "3.38.0"

    override fun impressionComplete() {
        isImpressionCompleted = true
    }

    override fun requestAd() {
        mediationInfo = null
        impressionData = null
        // If FairBid has not started, the request fails at once with code 0.
        if (FairBid.hasStarted()) {
            findActivity()
            requestMainThread()
        } else onAdFailedToLoad("Not initialized", 0)
    }

}
