/* Stand-in for the FairBid SDK's banner view (an ad service, served by no registry). */
package com.fyber.fairbid.ads.banner.internal

import android.content.Context
import android.widget.FrameLayout
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.BannerSize

class InternalBannerOptions(var refreshMode: BannerOptions.RefreshMode?)

class BannerView(context: Context, val size: BannerSize, val internalBannerOptions: InternalBannerOptions) :
    FrameLayout(context)
