/*
 * Binds FairBidAgent to the SDK's Rewarded calls; a reward reaches the base class through the
 * RewardedListener onCompletion callback.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.Rewarded

internal class FairBidRewardedAgent(placementId: String) : FairBidAgent(placementId) {

    override fun requestFairBidAd() {
        // The SDK holds a single rewarded listener, so it is reset to this agent before each
        // request and each show.
        Rewarded.setRewardedListener(this)
        Rewarded.request(placementId)
    }

    override fun isAdAvailable(): Boolean {
        return Rewarded.isAvailable(placementId)
    }

    override fun fetchImpressionData(): ImpressionData? {
        return Rewarded.getImpressionData(placementId)
    }

    override fun showInActivity(activity: Activity) {
        Rewarded.setRewardedListener(this)
        Rewarded.show(placementId, activity)
    }

    override fun notifyLoss(reason: LossNotificationReason) {
        Rewarded.notifyLoss(placementId, reason)
    }
}
