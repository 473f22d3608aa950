/*
 * Loads and shows a rewarded full-screen video through the Inneractive SDK for the mediation
 * framework. requestAd builds a full-screen unit controller that holds a video content controller,
 * registers this object for request, display and reward callbacks, and loads by bid token or spot
 * id. showAd presents the ad on the activity from findActivity() only when the spot is ready. The
 * SDK callbacks then become onAdShown, onAdClicked, onAdCompleted and onAdClosed. disposeAd clears
 * the creative id and destroys the spot.
 */
package com.cleversolutions.adapters.fyber

import com.cleversolutions.ads.mediation.MediationAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class FyberRewardedAgent(
    private val spotId: String,
    private val bidToken: String?
) : MediationAgent(),
    InneractiveAdSpot.RequestListener,
    InneractiveFullscreenAdEventsListenerWithImpressionData,
    InneractiveFullScreenAdRewardedListener {

    private var adSpot: InneractiveAdSpot? = null
    /**
     * Starts as the spot id, is replaced by the creative id from the impression, and is set to
     * null by disposeAd.
     */
    private var creativeIdentifier: String? = spotId

    init {
        setWaitForPayments(true)
    }

    override fun getCreativeIdentifier(): String? {
        return creativeIdentifier
    }

    fun setCreativeIdentifier(creativeIdentifier: String?) {
        this.creativeIdentifier = creativeIdentifier
    }

    override fun getVersionInfo(): String {
        return InneractiveAdManager.getVersion()
    }

    override fun requestAd() {
        val videoContentController = InneractiveFullscreenVideoContentController()
        val fullscreenUnitController = InneractiveFullscreenUnitController()
        // The video content controller sits inside the unit controller, which is added to the spot
        // below.
        fullscreenUnitController.addContentController(videoContentController)
        fullscreenUnitController.eventsListener = this
        fullscreenUnitController.setRewardedListener(this)
        val spot = InneractiveAdSpotManager.get().createSpot()
        // The spot is stored before loading begins, so isAdCached and showAd can see it while the
        // request is still in flight.
        this.adSpot = spot
        spot.addUnitController(fullscreenUnitController)
        spot.requestListener = this
        if (bidToken != null) {
            spot.loadAd(bidToken)
        } else {
            spot.requestAd(InneractiveAdRequest(spotId))
        }
    }

    override fun showAd() {
        val adSpot = adSpot
        // A missing spot and a spot that is not yet ready both end in showFailed.
        if (adSpot != null && adSpot.isReady) {
            (adSpot.selectedUnitController as InneractiveFullscreenUnitController).show(findActivity())
            return
        }
        showFailed("Ad Not Ready")
    }

    override fun disposeAd() {
        super.disposeAd()
        setCreativeIdentifier(null)
        // The destroy and clear steps run only when a spot exists, so a second dispose does
        // nothing beyond the base cleanup.
        adSpot?.let {
            it.destroy()
            adSpot = null
        }
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && adSpot != null
    }

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
        // No readiness check is made here; readiness is checked instead when showAd runs.
        onAdLoaded()
    }

    override fun onInneractiveFailedAdRequest(
        adSpot: InneractiveAdSpot?,
        errorCode: InneractiveErrorCode?
    ) {
        FyberAdHelper.run {
            this@FyberRewardedAgent.reportLoadError(errorCode)
        }
    }

    override fun onAdImpression(adSpot: InneractiveAdSpot?) {

    }

    /**
     * The overload without data does nothing, so onAdShown and revenue reporting come only from
     * this one.
     */
    override fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData) {
        setCreativeIdentifier(data.creativeId)
        onAdShown()
        FyberAdHelper.run {
            reportImpressionRevenue(data)
        }
    }

    override fun onAdClicked(adSpot: InneractiveAdSpot?) {
        onAdClicked()
    }

    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
        onAdClosed()
    }

    override fun onAdEnteredErrorState(
        adSpot: InneractiveAdSpot?,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // A display error ends in showFailed rather than a load failure; toString on a null error
        // gives the text "null".
        showFailed(error.toString())
    }

    override fun onAdRewarded(adSpot: InneractiveAdSpot?) {
        onAdCompleted()
    }
}
