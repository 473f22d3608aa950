/*
 * Loads and shows a banner through the Inneractive SDK for the mediation framework. requestAd
 * creates a view unit controller and a spot, registers this object as both the request listener
 * and the events listener, and loads by bid token or by spot id. On success, the controller binds
 * into a RelativeLayout that becomes view, and onAdLoaded follows. Impression callbacks update the
 * creative id and report revenue, expand and collapse pause and resume the refresh timer, and
 * disposeAd drops view, controller and creative id before destroying the spot.
 */
package com.cleversolutions.adapters.fyber

import android.view.ViewGroup
import android.widget.RelativeLayout

import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class FyberBannerAgent(
    private val spotId: String,
    private val bidToken: String?
) : MediationBannerAgent(), InneractiveAdSpot.RequestListener,
    InneractiveAdViewEventsListenerWithImpressionData {

    override var view: ViewGroup? = null
    private var adSpot: InneractiveAdSpot? = null
    private var unitController: InneractiveAdViewUnitController? = null
    /**
     * Starts as the spot id, is replaced by the creative id from each impression, and is set to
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
        // A new controller and spot are made for every request; the controller is kept in a field
        // because the success callback binds the view through it.
        val unitController = InneractiveAdViewUnitController()
        unitController.eventsListener = this
        this.unitController = unitController
        val spot = InneractiveAdSpotManager.get()
            .createSpot()
        spot.addUnitController(unitController)
        spot.requestListener = this
        // A bid token, when present, is used instead of a plain spot-id request.
        if (bidToken != null) {
            spot.loadAd(bidToken)
        } else {
            spot.requestAd(InneractiveAdRequest(spotId))
        }
        // The success callback later overwrites this with the spot the SDK passes back.
        this.adSpot = spot
    }

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
        // The mutable field is copied to a local so the null check smart-casts it.
        val unitController = unitController
        if (adSpot == null || unitController == null) {
            return onAdFailedToLoad("Request successful but ad is null", 0)
        }
        if (!adSpot.isReady) {
            return onAdFailedToLoad(
                "Request successful but ad is not ready",
                1001
            )
        }
        // The layout becomes view only after the controller has bound the ad into it.
        val layout = RelativeLayout(contextService.context)
        layout.layoutParams = createLayoutParams()
        unitController.bindView(layout)
        view = layout
        this.adSpot = adSpot
        onAdLoaded()
    }

    override fun onInneractiveFailedAdRequest(
        adSpot: InneractiveAdSpot?,
        errorCode: InneractiveErrorCode?
    ) {
        // The labeled this makes this agent the receiver of the helper's extension function.
        FyberAdHelper.run {
            this@FyberBannerAgent.reportLoadError(errorCode)
        }
    }

    override fun disposeAd() {
        // Base cleanup runs first, and the spot is destroyed last, after the view and controller
        // references are dropped.
        super.disposeAd()
        unitController = null
        view = null
        setCreativeIdentifier(null)
        adSpot?.destroy()
        adSpot = null
    }

    override fun isAdCached(): Boolean {
        // After disposeAd this reports false until a new request stores a spot.
        return super.isAdCached() && adSpot != null
    }

    /**
     * Impression handling lives in the overload that receives ImpressionData.
     */
    override fun onAdImpression(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdClicked(adSpot: InneractiveAdSpot?) {
        onAdClicked()
    }

    override fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData) {
        // Each impression replaces the creative identifier before revenue is reported.
        setCreativeIdentifier(data.creativeId)
        FyberAdHelper.run {
            reportImpressionRevenue(data)
        }
    }

    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
        // The refresh timer stays paused from expansion until onAdCollapsed resumes it.
        setRefreshTimerPause(true)
    }

    override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
        setRefreshTimerPause(false)
    }

    override fun onAdResized(adSpot: InneractiveAdSpot?) {

    }

    override fun onAdEnteredErrorState(
        adSpot: InneractiveAdSpot?,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // A display error is reported as a load failure with code 0; a null error passes a null
        // message.
        onAdFailedToLoad(error?.localizedMessage, 0)
    }
}
