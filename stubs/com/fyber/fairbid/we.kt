/* Stand-in for the FairBid SDK's registry of banner views by placement, which the adapters read. */
package com.fyber.fairbid

import com.fyber.fairbid.ads.banner.internal.BannerView

class we {
    val f = HashMap<Int, BannerView>()

    fun c() = this

    companion object {
        val a = we()
    }
}
