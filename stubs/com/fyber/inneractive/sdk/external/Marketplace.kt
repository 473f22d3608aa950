/*
 * Stand-in for the Fyber Marketplace SDK (an ad service, served by no registry): the members the
 * adapters call. What they set is kept in InneractiveAdManager.applied. Initialization and ad
 * requests are answered on the main looper from what a test or the example sets here, by default
 * a success and a fill.
 */
package com.fyber.inneractive.sdk.external

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener.FyberInitStatus

private fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

interface OnFyberMarketplaceInitializedListener {
    fun onFyberMarketplaceInitialized(status: FyberInitStatus?)

    enum class FyberInitStatus { SUCCESSFULLY, FAILED_NO_KITS_DETECTED, FAILED, INVALID_APP_ID }
}

object InneractiveAdManager {
    val applied = HashMap<String, Any?>()
    var initStatus = FyberInitStatus.SUCCESSFULLY
    var initialized = false

    /**
     * This stub returns a fixed string, while the real manager reports the version of the SDK in
     * the app.
     */
    fun getVersion() = "8.2.3"
    fun wasInitialized() = initialized
    fun setMuteVideo(muted: Boolean) { applied["muted"] = muted }
    fun setLogLevel(level: Int) { applied["logLevel"] = level }
    fun setMediationName(name: String) { applied["mediationName"] = name }
    fun setMediationVersion(version: String) { applied["mediationVersion"] = version }
    fun currentAudienceIsAChild() { applied["child"] = true }
    fun setUserId(id: String) { applied["userId"] = id }
    fun setUserParams(config: InneractiveUserConfig) { applied.putAll(config.values) }
    fun setGdprConsent(consent: Boolean) { applied["gdpr"] = consent }
    fun setUSPrivacyString(value: String) { applied["usPrivacy"] = value }

    fun initialize(context: Context, appId: String, listener: OnFyberMarketplaceInitializedListener) {
        applied["appId"] = appId
        post {
            initialized = initStatus == FyberInitStatus.SUCCESSFULLY
            listener.onFyberMarketplaceInitialized(initStatus)
        }
    }
}

class InneractiveUserConfig {
    val values = HashMap<String, Any>()

    fun setAge(age: Int) { values["age"] = age }
    fun setGender(gender: Gender) { values["gender"] = gender }

    enum class Gender { MALE, FEMALE }

    companion object {
        fun ageIsValid(age: Int) = age in 1..120
    }
}

enum class InneractiveErrorCode {
    NO_FILL, CONNECTION_TIMEOUT, CONNECTION_ERROR, LOAD_TIMEOUT, IN_FLIGHT_TIMEOUT, UNKNOWN_APP_ID,
    INVALID_INPUT, ERROR_CONFIGURATION_MISMATCH, ERROR_CONFIGURATION_NO_SUCH_SPOT, SPOT_DISABLED,
    UNSUPPORTED_SPOT, SDK_NOT_INITIALIZED, SDK_NOT_INITIALIZED_OR_CONFIG_ERROR, SERVER_ERROR
}

class ImpressionData(val creativeId: String?, val pricing: Pricing) {
    class Pricing(val value: Double, val currency: String)
}

class InneractiveAdRequest(val spotId: String)

/** Creates spots, and holds the answer to their requests: this error, or a fill of impression. */
object InneractiveAdSpotManager {
    var error: InneractiveErrorCode? = null
    var ready = true
    var impression = ImpressionData("creative-1", ImpressionData.Pricing(0.002, "USD"))

    fun get() = this
    fun createSpot() = InneractiveAdSpot()
}

class InneractiveAdSpot {
    var requestListener: RequestListener? = null
    var selectedUnitController: InneractiveUnitController? = null
        private set
    var isReady = false
        private set
    internal var impression: ImpressionData? = null

    fun addUnitController(controller: InneractiveUnitController) {
        controller.spot = this
        selectedUnitController = controller
    }

    fun requestAd(request: InneractiveAdRequest) = answer()

    /**
     * This stub ignores the bid token and answers as requestAd does, while the real spot loads the
     * ad that the token describes.
     */
    fun loadAd(bidToken: String) = answer()

    private fun answer() = post {
        val error = InneractiveAdSpotManager.error
        if (error != null) {
            requestListener?.onInneractiveFailedAdRequest(this, error)
        } else {
            impression = InneractiveAdSpotManager.impression
            isReady = InneractiveAdSpotManager.ready
            requestListener?.onInneractiveSuccessfulAdRequest(this)
        }
    }

    fun destroy() {
        isReady = false
        selectedUnitController = null
    }

    interface RequestListener {
        fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?)
        fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?)
    }
}

abstract class InneractiveUnitController {
    internal var spot: InneractiveAdSpot? = null

    class AdDisplayError(message: String) : Exception(message)
}

interface InneractiveUnitEventsListener {
    fun onAdImpression(adSpot: InneractiveAdSpot?)
    fun onAdImpression(adSpot: InneractiveAdSpot?, data: ImpressionData)
    fun onAdClicked(adSpot: InneractiveAdSpot?)
    fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?)
    fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?)
    fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?)
}

interface InneractiveAdViewEventsListenerWithImpressionData : InneractiveUnitEventsListener {
    fun onAdExpanded(adSpot: InneractiveAdSpot?)
    fun onAdCollapsed(adSpot: InneractiveAdSpot?)
    fun onAdResized(adSpot: InneractiveAdSpot?)
}

interface InneractiveFullscreenAdEventsListenerWithImpressionData : InneractiveUnitEventsListener {
    fun onAdDismissed(adSpot: InneractiveAdSpot?)
}

interface InneractiveFullScreenAdRewardedListener {
    fun onAdRewarded(adSpot: InneractiveAdSpot?)
}

/** Binding a view shows the banner: its impression follows on the main looper. */
class InneractiveAdViewUnitController : InneractiveUnitController() {
    var eventsListener: InneractiveAdViewEventsListenerWithImpressionData? = null

    /**
     * This stub ignores the view and only reports the impression, while the real controller
     * renders the ad into the view.
     */
    fun bindView(view: ViewGroup) {
        val spot = spot
        val impression = spot?.impression ?: return
        post { eventsListener?.onAdImpression(spot, impression) }
    }
}

class InneractiveFullscreenVideoContentController

/** Showing reports the impression, a click, the reward and the dismissal on the main looper. */
class InneractiveFullscreenUnitController : InneractiveUnitController() {
    var eventsListener: InneractiveFullscreenAdEventsListenerWithImpressionData? = null
    private var rewardedListener: InneractiveFullScreenAdRewardedListener? = null

    fun addContentController(controller: InneractiveFullscreenVideoContentController) {}

    fun setRewardedListener(listener: InneractiveFullScreenAdRewardedListener) {
        rewardedListener = listener
    }

    fun show(activity: Activity) {
        val spot = spot
        val impression = spot?.impression ?: return
        post {
            // Every show in this stub reports a click and a reward, while the real controller
            // reports a click only when the user taps the ad and a reward only when the user earns
            // it.
            eventsListener?.onAdImpression(spot, impression)
            eventsListener?.onAdClicked(spot)
            rewardedListener?.onAdRewarded(spot)
            eventsListener?.onAdDismissed(spot)
        }
    }
}
