/*
 * Drives the FairBid adapter through starting, bidding, loss notices, and loading and showing
 * interstitial, rewarded and banner ads. Each test begins with startHost, so host options and the
 * FairBid classes' static state are fresh. The helpers build a started bidding unit by calling
 * initBidding before initMain and then idling the main looper, so callbacks posted there have run
 * before the assertions. Results are read from the events lists that adapters, units and agents
 * collect, and from what the FairBid classes record, such as FairBid.started, UserInfo.values and
 * the loss reasons.
 */
package com.cleversolutions.adapters

import android.location.Location
import android.os.Looper
import android.widget.FrameLayout
import com.cleversolutions.adapters.fairbid.FairBidAgent
import com.cleversolutions.adapters.fairbid.FairBidBannerAgent
import com.cleversolutions.adapters.fairbid.FairBidBannerListener
import com.cleversolutions.adapters.fairbid.FairBidHelper
import com.cleversolutions.adapters.fairbid.FairBidInterstitialAgent
import com.cleversolutions.adapters.fairbid.FairBidNetworkAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.LossNotificationReason
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.RequestFailure.*
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerOptions.RefreshMode
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterScanner
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import com.fyber.fairbid.we
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.Date

/**
 * Found by the scanner in fairBidStartsAfterBidding; after the start it is still registered as
 * itself, while PangleAdapter is replaced by a FairBidNetworkAdapter.
 */
class MetaAdapter : NetworkAdapter() {
    override fun getNetwork() = Network.META
}

class PangleAdapter : NetworkAdapter() {
    override fun getNetwork() = Network.PANGLE
}

@RunWith(RobolectricTestRunner::class)
class FairBidTest {

    /**
     * The id keys map to ad types: banner_Id to type 1 (placement 100), inter_Id to type 2 (200)
     * and reward_Id to type 4 (400).
     */
    private val ids = """{"appId":"123","banner_Id":100,"inter_Id":200,"reward_Id":400}"""

    @Before
    fun setUp() = startHost()

    /**
     * Advances the main looper clock by millis and runs the tasks that fall due, which is how the
     * delayed retries and expiry are reached.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A bidding unit of the type, made before the adapter starts, so FairBid is the one started. */
    private fun startedUnit(type: Int, adapter: MediationAdapter = newAdapter(FAIRBID)): BiddingUnit {
        adapter.prepareSettings(info(ids))
        // The !! holds because ids has a key for each of types 1, 2 and 4; an unsupported type
        // such as 8 gives null.
        val unit = adapter.initBidding(type, info(ids), null)!!
        adapter.initMain()
        // The start reports through the main looper, so the unit is returned only after those
        // tasks have run.
        idle()
        return unit
    }

    /** A banner agent of the placement that has requested its ad from a started FairBid. */
    private fun requestedBanner(placement: String): FairBidBannerAgent {
        // Starts FairBid directly with app id 1, so the banner agent can request without an
        // adapter.
        FairBid.configureForAppId("1").start(ContextService.activity)
        return FairBidBannerAgent(placement).apply {
            beginRequest()
            idle()
        }
    }

    private fun bid(unit: BiddingUnit): String {
        // Clearing first lets single() see only this bid's report; it throws if the bid reported
        // nothing or more than once.
        unit.events.clear()
        unit.bid(BidRequest())
        idle()
        return unit.events.single()
    }

    @Test
    fun fairBidStartsAfterBidding() {
        CAS.settings.apply { debugMode = true; taggedAudience = 1; userID = "user" }
        CAS.targetingOptions.apply { gender = 2; age = 30; location = Location("gps") }
        CAS.privacySettings.apply { outSaleCCPA = true; consentGDPR = false }
        AdapterScanner.found.addAll(listOf(MetaAdapter::class.java, PangleAdapter::class.java))
        FairBidHelper.fallbackNetworks.add("Facebook")
        val adapter = newAdapter(FAIRBID)
        startedUnit(2, adapter)

        // One start gives exactly one initialized event.
        assertEquals(listOf("initialized"), adapter.events)
        assertTrue(NetworkAdapter.i[MetaAdapter::class.java] is MetaAdapter)
        assertTrue(NetworkAdapter.i[PangleAdapter::class.java] is FairBidNetworkAdapter)
        val birth = Calendar.getInstance().apply { time = UserInfo.values["birthDate"] as Date }
        // Age 30 is passed as a birth date whose year is the current year minus 30.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, birth.get(Calendar.YEAR))
        assertEquals(Gender.FEMALE, UserInfo.values["gender"])
        assertSame(CAS.targetingOptions.location, UserInfo.values["location"])
        assertEquals("user", UserInfo.values["userId"])
        // outSaleCCPA true gives the privacy string 1YY-, and consentGDPR false is passed as gdpr
        // false.
        assertEquals("1YY-", UserInfo.values["usPrivacy"])
        assertEquals(false, UserInfo.values["gdpr"])
        assertEquals("123", FairBid.started!!.appId)
        assertEquals(setOf("no auto requesting", "logs", "no advertising id", "child"), FairBid.started!!.options)
        val preferences = ContextService.activity.getSharedPreferences("testsuite_preferences", 0)
        // The start records the SDK version it ran with, the same 3.38.0 that FairBidAdapterTest
        // expects as requiredVersion.
        assertEquals("3.38.0", preferences.getString("last_fairbid_version", null))
    }

    @Test
    fun startFailureThenStartedAndDebugReachFairBid() {
        // A start error makes the adapter report init failed followed by the exception's toString.
        FairBid.startError = IllegalStateException("offline")
        val failed = newAdapter(FAIRBID)
        startedUnit(4, failed)
        assertEquals(listOf("init failed java.lang.IllegalStateException: offline"), failed.events)

        FairBid.startError = null
        // FairBid is already started before this adapter exists, so initMain reports initialized
        // without starting again.
        FairBid.configureForAppId("1").start(ContextService.activity)
        val adapter = newAdapter(FAIRBID)
        adapter.initBidding(1, info(ids), AdSize(320, 50))
        adapter.initMain()
        assertEquals(listOf("initialized"), adapter.events)
        adapter.onDebugModeChanged(true)
        adapter.onMuteAdSoundsChanged(true)
        assertTrue(Logger.debug && Logger.automation)
        // On this path muting does not reach InneractiveAdManager.
        assertFalse("muted" in InneractiveAdManager.applied)
        adapter.onDebugModeChanged(false)
        // Debug mode sets Logger.debug and Logger.automation together and clears them together.
        assertFalse(Logger.debug || Logger.automation)
    }

    @Test
    fun idComesFromTheTypeKeyOrTheRemoteField() {
        val adapter = newAdapter(FAIRBID)
        // Each unit bids before any start, so both the unit and its agent fail with Not
        // initialized (agent code 0); the function then returns the agent's placement id.
        fun placement(type: Int, settings: String) = adapter.initBidding(type, info(settings), null)?.let {
            it.bid(BidRequest())
            assertEquals(listOf("bid failed Not initialized"), it.events)
            assertEquals(listOf("failed 0 Not initialized"), it.agent!!.events)
            (it.agent as FairBidAgent).placementId
        }
        assertEquals("400", placement(4, ids))
        // When the type key is 0, the id comes from remote_ followed by the type number.
        assertEquals("201", placement(2, """{"inter_Id":0,"remote_2":201}"""))
        // With no usable id, no unit is made.
        assertNull(placement(2, """{"remote_2":0}"""))
        assertNull(placement(8, ids))
        val cross = startedUnit(2)
        // A unit passed in as crossMediation is returned as is, even for another type.
        assertSame(cross, adapter.initBidding(4, info(ids).apply { crossMediation = cross }, null))
    }

    @Test
    fun bidPricesTheDemandSourceAndMatchesItsMediationInfo() {
        val unit = startedUnit(2)
        // Connecting through dt is accepted and adds the network name to
        // FairBidHelper.fallbackNetworks; the max connection is refused and adds nothing.
        assertTrue(unit.tryConnectingMediation("dt", info("{}", "Facebook")))
        assertFalse(unit.tryConnectingMediation("max", info("{}", "AdMob")))
        assertEquals(setOf("Facebook"), FairBidHelper.fallbackNetworks)
        // Used as the price when the impression data carries none for Facebook.
        BiddingUnit.networkECPM["Facebook"] = 1.5

        FairBid.fill = ImpressionData("c-7", "Meta Audience Network", 0.003)
        // The impression price is scaled by 1000 (0.003 gives 3.0), and Meta Audience Network is
        // reported as Facebook with priceAccuracy 1.
        assertEquals("bid 3.0 Facebook", bid(unit))
        assertEquals(1, unit.priceAccuracy)
        val agent = unit.initAgent()
        // The agent takes network and identifier from the connected MediationInfo and the creative
        // id from the impression data.
        assertEquals(listOf("Facebook", "Facebook-id", "c-7"), listOf(agent.getNetwork(), agent.getIdentifier(), agent.getCreativeIdentifier()))

        FairBid.fill = ImpressionData("c-8", "Unity", 0.0)
        assertEquals("bid 3.0 Unity", bid(unit))
        // With a zero price from Unity the bid is still 3.0 but with priceAccuracy 2, and since
        // Unity was not connected the agent reports Fyber.
        assertEquals(2, unit.priceAccuracy)
        assertEquals("Fyber", unit.initAgent().getNetwork())
        FairBid.fill = ImpressionData("c-9", "Meta Audience Network", 0.0)
        // A zero price from Meta falls back to the networkECPM value of 1.5.
        assertEquals("bid 1.5 Facebook", bid(unit))
        FairBid.fill = ImpressionData("c-9", null, 0.0)
        // Impression data with no network gives a bid of 0.001 under Fyber.
        assertEquals("bid 0.001 Fyber", bid(startedUnit(4)))
    }

    @Test
    fun missingImpressionDataIsRetriedOnceAfterASecond() {
        val agent = FairBidInterstitialAgent("300")
        // The availability callback arrives while Interstitial.available has no impression data
        // for 300, so loading is retried later.
        agent.onAvailable("300")
        idleFor(999)
        Interstitial.available["300"] = FairBid.fill
        // The retry runs exactly 1000 ms after the callback: nothing was reported at 999 ms.
        idleFor(1)
        assertEquals(listOf("loaded"), agent.events)

        val missing = FairBidInterstitialAgent("301")
        missing.onAvailable("301")
        idleFor(1000)
        // Only one retry happens; if the data is still missing the agent fails with code 0.
        assertEquals(listOf("failed 0 Loaded but Impression Data is null"), missing.events)
    }

    @Test
    fun onlyAnExpiredBidIsReleasedOnLoss() {
        val unit = startedUnit(2)
        bid(unit)
        unit.sendLossNotice(AuctionNotice())
        // A loss notice on a bid that has not expired keeps the ad cached.
        assertTrue(unit.isAdCached())
        idleFor(BiddingUnit.EXPIRED_DELAY)
        unit.sendLossNotice(AuctionNotice())
        assertNull(unit.agent)
        assertFalse(unit.isAdCached())
        // After EXPIRED_DELAY the notice releases the agent and reports LostOnPrice to
        // Interstitial for placement 200.
        assertEquals(LossNotificationReason.LostOnPrice, Interstitial.losses["200"])
    }

    @Test
    fun interstitialAndRewardedAreShown() {
        val interstitial = startedUnit(2)
        bid(interstitial)
        val agent = interstitial.initAgent()
        agent.showAd()
        idle()
        // Showing consumes the ad, so a second show fails with Ad not ready.
        agent.showAd()
        assertEquals(listOf("loaded", "shown", "clicked", "closed", "show failed Ad not ready"), agent.events)

        val rewarded = startedUnit(4)
        bid(rewarded)
        val rewardedAgent = rewarded.initAgent() as FairBidAgent
        rewardedAgent.showAd()
        idle()
        rewardedAgent.onCompletion("400", false)
        // The unrewarded completion adds no event; a show failure after the close is reported as
        // show failed Internal.
        rewardedAgent.onShowFailure("400", FairBid.fill)
        assertEquals(listOf("loaded", "shown", "clicked", "completed", "closed", "show failed Internal"), rewardedAgent.events)
    }

    @Test
    fun bannerIsShownInItsContainerAndLoadsOnShow() {
        val unit = startedUnit(1)
        unit.bid(BidRequest())
        val agent = unit.agent as MediationBannerAgent
        // Setting the size is what starts the banner load after the bid; the default fill price
        // 0.002 gives bid 2.0.
        agent.size = AdSize.MEDIUM_RECTANGLE
        idle()
        assertEquals(listOf("bid 2.0 Fyber"), unit.events)
        val banner = (agent.view as FrameLayout).getChildAt(0) as BannerView
        assertEquals(BannerSize.MREC, banner.size)
        // 300x250 becomes BannerSize.MREC, and the banner refreshes only on request.
        assertEquals(RefreshMode.MANUAL, banner.internalBannerOptions.refreshMode)
        assertEquals("creative-1", agent.getCreativeIdentifier())
        FairBidBannerListener.onClick("100")
        assertEquals(listOf("loaded", "clicked"), agent.events)
        (agent as FairBidBannerAgent).notifyLoss(LossNotificationReason.LostOnPrice)
        // A loss notice removes the view and marks the impression as completed.
        assertNull(agent.view)
        assertTrue(agent.isImpressionCompleted)
    }

    @Test
    fun bannerErrorsMapToCodes() {
        val agent = requestedBanner("102")
        // No error, or NO_FILL, gives code 3; timeouts and network errors 2; configuration and
        // credential errors 6; CAPPED code 1004 with a 360 second retry; UNKNOWN only a warning;
        // INTERNAL code 0.
        mapOf(
            null to "failed 3 No Fill", NO_FILL to "failed 3 No Fill", TIMEOUT to "failed 2 m",
            NETWORK_ERROR to "failed 2 m", CONFIGURATION_ERROR to "failed 6 m", BAD_CREDENTIALS to "failed 6 m",
            CAPPED to "failed 1004 m retry 360.0", UNKNOWN to "warning m", INTERNAL to "failed 0 m"
        ).forEach { (failure: RequestFailure?, event) ->
            agent.events.clear()
            FairBidBannerListener.onError("102", failure?.let { BannerError(it, "m") })
            assertEquals(listOf(event), agent.events)
        }
        // After these errors, refreshing is off for the banner kept for placement 102.
        assertEquals(RefreshMode.OFF, we.a.c().f[102]!!.internalBannerOptions.refreshMode)
    }

    @Test
    fun usedPlacementFailsUntilSeenThenItsContainerIsRefreshed() {
        val first = requestedBanner("103")
        val container = first.view!!
        // Putting the first view into a container makes the placement count as in use.
        FrameLayout(ContextService.activity).addView(container)
        val second = requestedBanner("103")
        // While the placement is in use, another agent fails with code 0 and a retry after 5
        // seconds.
        assertEquals(listOf("failed 0 Placement already used retry 5.0"), second.events)

        // Once the first impression completes, the second agent takes over the same container
        // view, turns refreshing back to manual, clears the first agent's view and detaches the
        // container from its parent.
        first.impressionComplete()
        we.a.c().f[103]!!.internalBannerOptions.refreshMode = RefreshMode.OFF
        second.events.clear()
        second.beginRequest()
        idle()
        assertEquals(listOf("loaded"), second.events)
        assertSame(container, second.view)
        assertEquals(RefreshMode.MANUAL, we.a.c().f[103]!!.internalBannerOptions.refreshMode)
        assertNull(first.view)
        assertNull(container.parent)
    }
}
