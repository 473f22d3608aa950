/*
 * Holds helpers that reach into FairBid SDK internals: adapter registration, banner lookup, banner
 * refresh mode, and marking the test suite as shown. registerAdapters keeps a network's real
 * adapter only when that network's display name from networkNames is in fallbackNetworks, so that
 * set must be filled before the call. Every other adapter that can be constructed is replaced by
 * an inert FairBidNetworkAdapter.
 */
package com.cleversolutions.adapters.fairbid

import android.app.Activity
import android.content.Context
import com.cleversolutions.adapters.FairBidAdapter
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterScanner
import com.fyber.fairbid.we

internal object FairBidHelper {
    @JvmStatic
    private val networkNames = hashMapOf(
        Network.META to "Facebook",
        Network.FYBERMARKETPLACE to "Fyber",
        Network.ADCOLONY to "AdColony",
        Network.PANGLE to "Pangle",
        Network.MINTEGRAL to "Mintegral",
        Network.VUNGLE to "Vungle",
        Network.INMOBI to "InMobi",
        Network.MYTARGET to "myTarget",
        Network.TAPJOY to "Tapjoy",
        Network.ADMOB to "AdMob"
    )

    /**
     * Display names, as spelled in networkNames, whose real adapters are kept; a network missing
     * from networkNames maps to null and is always stubbed.
     */
    val fallbackNetworks = hashSetOf<String>()

    // Networks whose name is not in the set are replaced with a stub adapter
    fun FairBidAdapter.registerAdapters() {
        // Exceptions are caught per class, so a class that fails to construct only logs a warning
        // and the rest are still registered; the outer catch covers the iteration itself.
        try {
            AdapterScanner.a().forEach { adapterClass ->
                try {
                    val adapter = adapterClass.getConstructor().newInstance() as NetworkAdapter
                    val network = adapter.network
                    if (networkNames[network] in fallbackNetworks) {
                        NetworkAdapter.i[adapterClass] = adapter
                    } else {
                        NetworkAdapter.i[adapterClass] = FairBidNetworkAdapter(network)
                    }
                } catch (th: Throwable) {
                    warning(th.toString())
                }
            }
        } catch (th: Throwable) {
            warning(th.toString())
        }
    }

    fun recordTestSuiteDisplay(activity: Activity) {
        // Records in testsuite_preferences that the test suite was shown, together with the same
        // SDK version string that FairBidAgent.getVersionInfo returns.
        activity.getSharedPreferences("testsuite_preferences", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("was_displayed", true)
            .putString("last_fairbid_version", "3.38.0")
            .apply()
    }

    fun findBannerView(placement: String): BannerView? {
        try {
            // A placement that is not an integer returns null at once, and any exception during
            // the lookup also yields null.
            return we.a.c().f[placement.toIntOrNull() ?: return null]
        } catch (e: Throwable) {
        }
        return null
    }

    fun BannerView.setBannerRefreshMode(mode: BannerOptions.RefreshMode) {
        try {
            // Exceptions are swallowed, so if the mode cannot be set the banner keeps its current
            // refresh mode.
            internalBannerOptions.refreshMode = mode
        } catch (e: Throwable) {
        }
    }

    @JvmStatic
    fun getNetworkNames(): HashMap<Network, String> = networkNames
}
