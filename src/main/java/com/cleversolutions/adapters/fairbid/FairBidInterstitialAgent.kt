/*
 * Binds FairBidAgent to the SDK's Interstitial calls, so request, availability, impression data,
 * show and loss notification all target placementId.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.LossNotificationReason

internal class FairBidInterstitialAgent(placementId: String) : FairBidAgent(placementId) {

    override fun requestFairBidAd() {
        // The SDK holds a single interstitial listener, so it is pointed back to this agent before
        // each request and before each show.
        Interstitial.setInterstitialListener(this)
        Interstitial.request(placementId)
    }

    override fun isAdAvailable(): Boolean {
        return Interstitial.isAvailable(placementId)
    }

    override fun fetchImpressionData(): ImpressionData? {
        return Interstitial.getImpressionData(placementId)
    }

    override fun showInActivity(activity: Activity) {
        Interstitial.setInterstitialListener(this)
        Interstitial.show(placementId, activity)
    }

    override fun notifyLoss(reason: LossNotificationReason) {
        Interstitial.notifyLoss(placementId, reason)
    }
}
