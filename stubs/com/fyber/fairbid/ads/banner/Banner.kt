/* Stand-in for the FairBid SDK's banner options and callbacks (an ad service, served by no registry). */
package com.fyber.fairbid.ads.banner

import android.view.ViewGroup
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure

class BannerError(val failure: RequestFailure?, val errorMessage: String?)

enum class BannerSize { SMART, MREC }

class BannerOptions {
    var container: ViewGroup? = null
    var refresh: RefreshMode? = null
    var size = BannerSize.SMART

    fun placeInContainer(container: ViewGroup) = apply { this.container = container }
    fun setRefreshMode(mode: RefreshMode) = apply { refresh = mode }
    fun withSize(size: BannerSize) = apply { this.size = size }

    enum class RefreshMode { MANUAL, OFF }
}

interface BannerListener {
    fun onError(placementId: String, error: BannerError?)
    fun onLoad(placementId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onClick(placementId: String)
    fun onRequestStart(placementId: String)
}
