/*
 * Stand-in for the FairBid SDK's ads (an ad service, served by no registry): requests are
 * answered on the main looper from FairBid.fill or FairBid.failure; showing reports the show, a
 * click, the completion of a rewarded ad and the close.
 */
package com.fyber.fairbid.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.fyber.FairBid
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.we

internal fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class ImpressionData(val creativeId: String?, val renderingSdk: String?, val netPayout: Double)

enum class LossNotificationReason { LostOnPrice }

enum class RequestFailure {
    NO_FILL, TIMEOUT, NETWORK_ERROR, CONFIGURATION_ERROR, BAD_CREDENTIALS, CAPPED, UNKNOWN, INTERNAL
}

/** The placements that Interstitial or Rewarded hold, and the losses notified for them. */
open class FullscreenAds(private val rewarded: Boolean) {
    internal var listener: InterstitialListener? = null
    val available = HashMap<String, ImpressionData>()
    val losses = HashMap<String, LossNotificationReason>()

    fun request(placementId: String) = post {
        val listener = listener ?: return@post
        listener.onRequestStart(placementId)
        if (FairBid.failure == null) {
            available[placementId] = FairBid.fill
            listener.onAvailable(placementId)
        } else listener.onUnavailable(placementId)
    }

    fun isAvailable(placementId: String) = placementId in available

    fun getImpressionData(placementId: String) = available[placementId]

    fun show(placementId: String, activity: Activity) {
        val data = available.remove(placementId) ?: return
        val listener = listener ?: return
        post {
            listener.onShow(placementId, data)
            // Every show in this stub reports a click, and a rewarded show always reports
            // completion with a reward. FairBid reports a click only when the user taps the ad,
            // and a reward only when the user earns it.
            listener.onClick(placementId)
            if (rewarded) (listener as RewardedListener).onCompletion(placementId, true)
            listener.onHide(placementId)
        }
    }

    fun notifyLoss(placementId: String, reason: LossNotificationReason) {
        available.remove(placementId)
        losses[placementId] = reason
    }
}

object Interstitial : FullscreenAds(false) {
    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }
}

object Rewarded : FullscreenAds(true) {
    fun setRewardedListener(listener: RewardedListener) {
        this.listener = listener
    }
}

/** Shows a banner view in the container of its options; a refresh requests it again. */
object Banner {
    private var listener: BannerListener? = null

    fun setBannerListener(listener: BannerListener) {
        this.listener = listener
    }

    fun show(placementId: String, options: BannerOptions, activity: Activity) {
        val view = BannerView(activity, options.size, InternalBannerOptions(options.refresh))
        options.container?.addView(view)
        placementId.toIntOrNull()?.let { we.a.c().f[it] = view }
        refresh(placementId)
    }

    fun refresh(placementId: String) = post {
        val listener = listener ?: return@post
        listener.onRequestStart(placementId)
        val failure = FairBid.failure
        if (failure != null) {
            listener.onError(placementId, BannerError(failure, failure.name))
        } else {
            listener.onLoad(placementId)
            listener.onShow(placementId, FairBid.fill)
        }
    }
}
