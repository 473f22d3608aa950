/*
 * Shared test helpers that play the mediation host: they build adapters by class name, make
 * MediationInfo from a settings string, run the main looper, and reset every global the adapters
 * and the SDK classes read, so each test starts as a fresh app. Tests call startHost first and
 * then drive adapters, idling the looper after calls whose results are posted to it.
 */
package com.cleversolutions.adapters

import android.app.Activity
import android.os.Looper
import com.cleversolutions.adapters.fairbid.FairBidHelper
import com.cleversolutions.ads.android.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.PrivacySettings
import com.cleversolutions.ads.android.TargetingOptions
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.Reporter
import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.user.UserInfo
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener.FyberInitStatus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The class name of the FairBid adapter, loaded by reflection in newAdapter.
 */
const val FAIRBID = "com.cleversolutions.adapters.FairBidAdapter"

/** Creates an adapter by class name, as the host does. */
fun newAdapter(className: String, vararg net: String) = Class.forName(className).let {
    // With no network name the no-argument constructor is used; otherwise the one-String
    // constructor gets only the first name.
    if (net.isEmpty()) it.getDeclaredConstructor().newInstance()
    else it.getDeclaredConstructor(String::class.java).newInstance(net[0])
} as MediationAdapter

/**
 * The identifier is the network name followed by -id, which is what the tests expect from
 * getIdentifier.
 */
fun info(settings: String, net: String = "FairBid") = MediationInfo(net, "$net-id", settings)

/**
 * Runs every task already due on the main looper without advancing its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until something is reported, for an SDK that answers from its own threads. */
fun awaitReport(reporter: Reporter) = repeat(100) {
    // Up to 100 rounds of 100 ms, about ten seconds; once something is reported the remaining
    // rounds only idle.
    if (reporter.events.isEmpty()) Thread.sleep(100)
    idle()
}

/** A new app start: an activity, default host options, and stand-ins that know nothing yet. */
fun startHost() {
    ContextService.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The AppLovin SDK opens the app's own file, which Robolectric leaves unset.
    ContextService.context.applicationInfo.sourceDir = File.createTempFile("app", ".apk").path
    CAS.settings = AdsSettings()
    CAS.targetingOptions = TargetingOptions()
    CAS.privacySettings = PrivacySettings()
    InneractiveAdManager.applied.clear()
    // A successful start status with initialized false means the Marketplace start runs and
    // succeeds unless a test changes these.
    InneractiveAdManager.initStatus = FyberInitStatus.SUCCESSFULLY
    InneractiveAdManager.initialized = false
    InneractiveAdSpotManager.error = null
    InneractiveAdSpotManager.ready = true
    FairBid.started = null
    FairBid.startError = null
    FairBid.failure = null
    // The default fill's price of 0.002 is what gives bid 2.0 and revenue 0.002 in the tests.
    FairBid.fill = ImpressionData("creative-1", "Fyber Marketplace", 0.002)
    Interstitial.available.clear()
    Rewarded.available.clear()
    UserInfo.values.clear()
    FairBidHelper.fallbackNetworks.clear()
}
