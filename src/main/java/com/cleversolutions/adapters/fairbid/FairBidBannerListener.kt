/*
 * Routes FairBid banner callbacks, which carry only a placement ID, to the agent last registered
 * for that placement. loadBanner registers the agent. It then either moves the previous agent's
 * container to the new agent and refreshes the placement, or builds a new container and shows the
 * banner in it with manual refresh. onShow delivers the impression data and reports the load, and
 * onError turns FairBid failure types into numeric error codes. Callbacks for placements with no
 * agent are only logged.
 */
package com.cleversolutions.adapters.fairbid

import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerSize
import java.util.concurrent.ConcurrentHashMap

internal object FairBidBannerListener : BannerListener {

    /**
     * Keyed by placement; a newer agent replaces the older one, so callbacks reach only the latest
     * agent.
     */
    private val agents = ConcurrentHashMap<String, FairBidBannerAgent>()

    fun loadBanner(agent: FairBidBannerAgent, placement: String) {
        val oldAgent = agents[placement]
        if (oldAgent != null) {
            // A previous banner that is still attached to a parent and has no completed impression
            // blocks the request, which fails with code 0 and a delay argument of 5.
            if (!oldAgent.isImpressionCompleted
                && oldAgent.view?.parent != null
            ) {
                // We shouldn't request a new ad while the previous was not shown
                agent.onAdFailedToLoad("Placement already used", 0, 5f)
                return
            }
        }
        // The new agent is registered before show or refresh, so their callbacks find it.
        agents[placement] = agent
        // Setup
        Banner.setBannerListener(this)

        // The old agent's references are cleared so that it no longer points at the container now
        // owned by the new agent.
        if (oldAgent != null) {
            val container = oldAgent.container
            oldAgent.view = null
            oldAgent.container = null
            if (container != null) {

                // Refresh Container
                (container.parent as? ViewGroup)?.removeView(container)
                container.layoutParams = agent.createLayoutParams()
                agent.container = container
                agent.view = container

                // Refresh ad
                FairBidHelper.findBannerView(placement)?.let {
                    // The existing banner view is switched to manual refresh before the explicit
                    // refresh.
                    FairBidHelper.run { it.setBannerRefreshMode(BannerOptions.RefreshMode.MANUAL) }
                }
                // Refresh reuses the banner already in the container; the result comes back
                // through onShow or onError.
                Banner.refresh(placement)
                return
            }
        }

        val activity = agent.findActivity()

        // The container is built from the application context, while the activity itself goes to
        // Banner.show.
        val container = FrameLayout(activity.applicationContext)
        container.layoutParams = agent.createLayoutParams()
        agent.container = container
        agent.view = container

        Banner.show(
            placement, BannerOptions()
                .placeInContainer(container)
                .setRefreshMode(BannerOptions.RefreshMode.MANUAL)
                .withSize(
                    if (agent.size == AdSize.MEDIUM_RECTANGLE)
                        BannerSize.MREC else BannerSize.SMART
                ),
            activity
        )
    }

    override fun onClick(placementId: String) {
        agents[placementId]?.onAdClicked()
    }

    override fun onError(placementId: String, error: BannerError?) {
        FairBidHelper.findBannerView(placementId)?.let {
            // After an error, automatic refresh is turned off for that placement's banner view.
            FairBidHelper.run { it.setBannerRefreshMode(BannerOptions.RefreshMode.OFF) }
        }

        val agent = agents[placementId]
        if (agent == null) {
            Log.e("CAS", "DigitalTurbine banner error with invalid placement: $placementId")
            return
        }
        val code: Int
        val message: String?
        when (error?.failure) {
            // A null error or NO_FILL gives code 3; timeout and network errors give 2;
            // configuration and credential errors give 6; other failures give 0.
            null, RequestFailure.NO_FILL -> {
                message = "No Fill"
                code = 3
            }
            RequestFailure.TIMEOUT -> {
                message = error?.errorMessage
                code = 2
            }
            RequestFailure.NETWORK_ERROR -> {
                message = error?.errorMessage
                code = 2
            }
            RequestFailure.CONFIGURATION_ERROR -> {
                message = error?.errorMessage
                code = 6
            }
            RequestFailure.BAD_CREDENTIALS -> {
                message = error?.errorMessage
                code = 6
            }
            RequestFailure.CAPPED -> {
                // A capped placement fails with code 1004 and a delay argument of 360.
                agent.onAdFailedToLoad(error?.errorMessage, 1004, 360f)
                return
            }
            RequestFailure.UNKNOWN -> {
                // An UNKNOWN failure is only logged as a warning, and no load failure is reported.
                agent.warning(error?.errorMessage ?: "UNKNOWN")
                return
            }
            else -> {
                message = error?.errorMessage
                code = 0
            }
        }
        agent.onAdFailedToLoad(message, code)
    }

    override fun onLoad(placementId: String) {
        // Loading is not yet reported as success, because the impression data the bid needs
        // arrives only in onShow.
        agents[placementId]?.log("On Ad loaded. Wait of impression data", true)
            ?: Log.e("CAS", "DigitalTurbine banner load with invalid placement: $placementId")
    }

    override fun onRequestStart(placementId: String) {
    }

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        val agent = agents[placementId]
        if (agent != null) {
            // view is set back to container in case it was cleared earlier.
            agent.view = agent.container
            agent.impressionData = impressionData
            agent.onAdLoaded()
        } else {
            Log.e("CAS", "DigitalTurbine banner show with invalid placement: $placementId")
        }
    }

}
