/* Stand-in for the FairBid SDK's rewarded listener (an ad service, served by no registry). */
package com.fyber.fairbid.ads.rewarded

import com.fyber.fairbid.ads.interstitial.InterstitialListener

interface RewardedListener : InterstitialListener {
    fun onCompletion(placementId: String, userRewarded: Boolean)
}
