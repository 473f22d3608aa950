/*
 * Inert NetworkAdapter that registerAdapters installs for networks it does not keep. It reports no
 * credentials, ad types, activities or permissions, is not on board, ignores init, start, mute and
 * consent calls, and returns "0" versions and a 0 icon. Only getNetwork returns real data, the
 * network it was built for.
 */
package com.cleversolutions.adapters.fairbid

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import java.util.EnumSet

internal class FairBidNetworkAdapter(private val network: Network) : NetworkAdapter() {

    /**
     * With no credentials and an empty capability set, the stub presents its network as having
     * nothing configured and no ad types.
     */
    override fun areCredentialsAvailable(): Boolean = false

    override fun getActivities(): MutableList<String> = arrayListOf()

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> = EnumSet.noneOf(Constants.AdType::class.java)

    override fun getCredentialsInfo(): MutableList<String> = arrayListOf()

    override fun getIconResource(): Int = 0

    override fun getMarketingVersion(): String = "0"

    override fun getMinimumSupportedVersion(): String = "0"

    override fun getNetwork(): Network = network

    override fun getPermissions(): MutableList<String> = arrayListOf()

    override fun isOnBoard(): Boolean = false

    override fun muteAdsOnStart(mute: Boolean) {
    }

    override fun onInit() {
    }

    override fun onStart() {
    }

    /**
     * Fetching is not supported: any fetch routed to this adapter throws NotImplementedError
     * instead of returning a future.
     */
    override fun performNetworkFetch(options: FetchOptions): SettableFuture<DisplayableFetchResult> {
        throw NotImplementedError()
    }

    override fun setGdprConsent(consent: Int) {
    }
}
