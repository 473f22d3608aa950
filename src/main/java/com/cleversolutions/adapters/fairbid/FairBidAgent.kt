/*
 * Bridges the mediation lifecycle (request, show, dispose) to FairBid placement listeners and
 * serves as the base for the interstitial and rewarded agents. requestAd reaches the subclass
 * request only once FairBid has started. The SDK's onAvailable callback then fetches impression
 * data and reports the ad as loaded only when that data is non-null, retrying once after one
 * second. Subclasses supply the placement-specific calls, while the shared callbacks forward
 * shown, click, close and reward events.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener

internal abstract class FairBidAgent(val placementId: String) : MediationAgent(), FairBidAdHandle,
    InterstitialListener, RewardedListener {

    override var mediationInfo: MediationInfo? = null
    override var impressionData: ImpressionData? = null

    override fun getCreativeIdentifier(): String? = impressionData?.creativeId

    abstract fun fetchImpressionData(): ImpressionData?

    abstract fun isAdAvailable(): Boolean

    /**
     * Clears the cached mediation info and impression data, so afterwards the identifier falls
     * back to the default and the network name to "Fyber".
     */
    override fun disposeAd() {
        super.disposeAd()
        mediationInfo = null
        impressionData = null
    }

    override fun getIdentifier(): String = mediationInfo?.identifier ?: super.getIdentifier()

    override fun getVersionInfo(): String = "3.38.0"

    /**
     * A set mediationInfo overrides the name, so the ad reports mediationInfo.net instead of
     * "Fyber".
     */
    override fun getNetwork(): String = mediationInfo?.net ?: "Fyber"

    abstract fun requestFairBidAd()

    override fun requestAd() {
        // A request made before FairBid.hasStarted() fails at once with code 0 and never reaches
        // the SDK.
        if (FairBid.hasStarted()) {
            requestFairBidAd()
        } else onAdFailedToLoad("Not initialized", 0)
    }

    abstract fun showInActivity(activity: Activity)

    override fun showAd() {
        // Availability is checked again at show time; if the ad is gone, showFailed is reported
        // and the SDK show is never called.
        if (isAdAvailable()) {
            showInActivity(findActivity())
        } else {
            showFailed("Ad not ready")
        }
    }

    /**
     * Second and last attempt: if the data is still null after the delay, the load fails; if it
     * arrived, tryLoadImpressionData has already reported the load.
     */
    private fun reportLoadedWithoutData() {
        if (tryLoadImpressionData())
            onAdFailedToLoad("Loaded but Impression Data is null", 0)
    }

    // Returns true while the impression data is still missing; a throwing fetch reports failure
    // and returns false, so no retry follows it.
    private fun tryLoadImpressionData(): Boolean {
        try {
            impressionData = fetchImpressionData()
            if (impressionData != null) {
                onAdLoaded()
                return false
            }
        } catch (th: Throwable) {
            onAdFailedToLoad(th.toString(), 0)
            return false
        }
        return true
    }

    override fun onAvailable(placementId: String) {
        if (tryLoadImpressionData())
            // Impression data may not be ready when availability is signalled, so one retry is
            // posted on the main handler after 1000 ms.
            CASHandler.main(1000) { reportLoadedWithoutData() }
    }

    override fun onUnavailable(placementId: String) {
        // No fill is reported with code 3, unlike the code 0 used for the other load failures
        // here.
        onAdFailedToLoad("No Fill", 3)
    }

    override fun onRequestStart(placementId: String) {
        // Not needed
    }

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        // Impression data from the show replaces the copy fetched at load, so
        // getCreativeIdentifier reflects the ad actually shown.
        this.impressionData = impressionData
        onAdShown()
    }

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
        showFailed("Internal")
    }

    override fun onClick(placementId: String) {
        onAdClicked()
    }

    override fun onHide(placementId: String) {
        onAdClosed()
    }

    override fun onCompletion(placementId: String, userRewarded: Boolean) {
        // A completion without a reward is ignored; only a rewarded completion calls
        // onAdCompleted.
        if (userRewarded) onAdCompleted()
    }
}
