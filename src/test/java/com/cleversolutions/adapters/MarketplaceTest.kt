/*
 * Tests the FairBid adapter when its settings name Marketplace spots (SpotId, IdMREC) instead of
 * FairBid placements. Starting then goes through InneractiveAdManager, whose applied map records
 * each option passed, and the tests check how host settings, targeting and privacy answers become
 * those options, how init statuses become events, and how banner, interstitial and rewarded agents
 * load, show and map error codes. Every test starts with startHost and an adapter that has been
 * prepared, started and idled.
 */
package com.cleversolutions.adapters

import android.util.Log
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.adapters.fyber.FyberBannerAgent
import com.cleversolutions.adapters.fyber.FyberRewardedAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveErrorCode.*
import com.fyber.inneractive.sdk.external.InneractiveUnitController.AdDisplayError
import com.fyber.inneractive.sdk.external.InneractiveUserConfig.Gender
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener.FyberInitStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarketplaceTest {

    /**
     * SpotId serves every ad except 300x250 banners, which use IdMREC.
     */
    private val ids = """{"appId":"123","SpotId":"spot","IdMREC":"mrec"}"""

    @Before
    fun setUp() = startHost()

    private fun started() = newAdapter(FAIRBID).apply {
        prepareSettings(info(ids))
        initMain()
        idle()
    }

    @Test
    fun startPassesHostOptionsThenInitializes() {
        CAS.settings.apply { mutedAdSounds = true; debugMode = true; userID = "user" }
        CAS.targetingOptions.apply { age = 30; gender = 1 }
        CAS.privacySettings.apply { appliesCOPPA = true; consentGDPR = true; outSaleCCPA = false }
        // A single start reports initialized once.
        assertEquals(listOf("initialized"), started().events)
        // Debug mode gives log level DEBUG, COPPA gives child, gender 1 gives MALE, and
        // consentGDPR true with outSaleCCPA false gives usPrivacy 1YN-.
        assertEquals(
            mapOf(
                "mediationName" to "CAS", "mediationVersion" to CAS.getSDKVersion(), "muted" to true,
                "logLevel" to Log.DEBUG, "child" to true, "userId" to "user", "age" to 30,
                "gender" to Gender.MALE, "appId" to "123", "gdpr" to true, "usPrivacy" to "1YN-"
            ), InneractiveAdManager.applied
        )
    }

    @Test
    fun unknownOptionsAreLeftOutAndPrivacyFollowsCCPA() {
        // Age 200 is left out; gender 2 gives FEMALE.
        CAS.targetingOptions.apply { age = 200; gender = 2 }
        started()
        assertEquals(Gender.FEMALE, InneractiveAdManager.applied["gender"])
        // With every privacy answer unknown, usPrivacy is 1---, and child, an empty userId, age
        // and gdpr are not passed at all.
        assertEquals("1---", InneractiveAdManager.applied["usPrivacy"])
        assertFalse(listOf("child", "userId", "age", "gdpr").any { it in InneractiveAdManager.applied })

        CAS.privacySettings.outSaleCCPA = true
        // Clearing initialized makes the second start pass the options again instead of succeeding
        // at once.
        InneractiveAdManager.initialized = false
        started()
        assertEquals("1YY-", InneractiveAdManager.applied["usPrivacy"])
    }

    @Test
    fun failedStatusesFailWithoutPrivacy() {
        mapOf(
            FyberInitStatus.INVALID_APP_ID to "Invalid App ID",
            FyberInitStatus.FAILED to "Failed init",
            FyberInitStatus.FAILED_NO_KITS_DETECTED to "Invalid dependencies"
        ).forEach { (status, message) ->
            InneractiveAdManager.initStatus = status
            // Each failed status reports init failed with its own message.
            assertEquals(listOf("init failed $message"), started().events)
        }
        // Privacy is passed only after a successful start, so none of these failures applied
        // usPrivacy.
        assertFalse("usPrivacy" in InneractiveAdManager.applied)
    }

    @Test
    fun alreadyInitializedSucceedsAtOnce() {
        InneractiveAdManager.initialized = true
        val adapter = newAdapter(FAIRBID)
        adapter.initMain()
        assertEquals(listOf("initialized"), adapter.events)
        // When the SDK is already initialized the adapter reports success without passing any
        // option.
        assertTrue(InneractiveAdManager.applied.isEmpty())
    }

    @Test
    fun debugAndMuteChangesReachTheChosenStarter() {
        val adapter = started()
        adapter.onDebugModeChanged(true)
        adapter.onMuteAdSoundsChanged(true)
        assertEquals(Log.DEBUG, InneractiveAdManager.applied["logLevel"])
        assertEquals(true, InneractiveAdManager.applied["muted"])
    }

    @Test
    fun bannerLoadsBindsViewAndReportsItsEvents() {
        // Before loading, the creative id is the spot id.
        val agent = started().initBanner(info(ids), AdSize(320, 50)) as FyberBannerAgent
        assertEquals("spot", agent.getCreativeIdentifier())
        agent.cpm = 2.5
        agent.beginRequest()
        idle()
        assertTrue(agent.view is RelativeLayout)
        // After loading, the creative id comes from the fill.
        assertEquals("creative-1", agent.getCreativeIdentifier())
        // The load reported revenue 0.002 from the fill; this impression reports 0.0025, the
        // agent's cpm of 2.5 divided by 1000, not the EUR price of 1.0.
        agent.onAdImpression(null, ImpressionData("creative-2", ImpressionData.Pricing(1.0, "EUR")))
        agent.onAdClicked(null)
        agent.onAdExpanded(null)
        agent.onAdCollapsed(null)
        // Expanding pauses refresh and collapsing resumes it; entering the error state fails the
        // banner with code 0.
        agent.onAdEnteredErrorState(null, AdDisplayError("broken"))
        assertEquals(
            listOf(
                "loaded", "revenue 0.002", "revenue 0.0025", "clicked", "refresh paused",
                "refresh resumed", "failed 0 broken"
            ), agent.events
        )
        // Disposing clears the view and the creative id, and nothing stays cached.
        agent.disposeAd()
        assertNull(agent.view)
        assertNull(agent.getCreativeIdentifier())
        assertFalse(agent.isAdCached())
    }

    @Test
    fun bannerSizeChoosesTheSpot() {
        val adapter = started()
        assertEquals("mrec", adapter.initBanner(info(ids), AdSize.MEDIUM_RECTANGLE).getCreativeIdentifier())
        assertEquals("spot", adapter.initBanner(info(ids), AdSize(728, 90)).getCreativeIdentifier())
        // A 320x32 banner throws NotImplementedError from initBanner.
        assertTrue(runCatching { adapter.initBanner(info(ids), AdSize(320, 32)) }.exceptionOrNull() is NotImplementedError)
    }

    @Test
    fun bannerNotReadyAndErrorCodes() {
        val adapter = started()
        InneractiveAdSpotManager.ready = false
        val agent = adapter.initBanner(info(ids), AdSize(320, 50)) as FyberBannerAgent
        agent.beginRequest()
        idle()
        // A successful request whose ad is not ready fails with code 1001.
        assertEquals(listOf("failed 1001 Request successful but ad is not ready"), agent.events)

        // No error, or NO_FILL, gives code 3; timeouts and connection errors 2; app id, input,
        // configuration and spot errors 6; init and server errors 0.
        val codes = mapOf<InneractiveErrorCode?, Int>(
            null to 3, NO_FILL to 3, CONNECTION_TIMEOUT to 2, CONNECTION_ERROR to 2, LOAD_TIMEOUT to 2,
            IN_FLIGHT_TIMEOUT to 2, UNKNOWN_APP_ID to 6, INVALID_INPUT to 6,
            ERROR_CONFIGURATION_MISMATCH to 6, ERROR_CONFIGURATION_NO_SUCH_SPOT to 6, SPOT_DISABLED to 6,
            UNSUPPORTED_SPOT to 6, SDK_NOT_INITIALIZED to 0, SDK_NOT_INITIALIZED_OR_CONFIG_ERROR to 0,
            SERVER_ERROR to 0
        )
        codes.forEach { (error, code) ->
            agent.events.clear()
            agent.onInneractiveFailedAdRequest(null, error)
            assertTrue("$error", agent.events.single().startsWith("failed $code "))
        }
        agent.events.clear()
        agent.onInneractiveFailedAdRequest(null, SDK_NOT_INITIALIZED)
        // SDK_NOT_INITIALIZED is reported with the message Not initialized.
        assertEquals(listOf("failed 0 Not initialized"), agent.events)
    }

    @Test
    fun rewardedLoadsShowsAndRewards() {
        val agent = started().initRewarded(info(ids))
        agent.beginRequest()
        idle()
        agent.showAd()
        idle()
        // The rewarded show reports revenue after shown and completed before closed.
        assertEquals(
            listOf("loaded", "shown", "revenue 0.002", "clicked", "completed", "closed"), agent.events
        )
        assertEquals("creative-1", agent.getCreativeIdentifier())
    }

    @Test
    fun interstitialFailsToShowWhenNotReadyOrBroken() {
        // initInterstitial returns the same agent class that serves rewarded ads.
        val agent = started().initInterstitial(info(ids)) as FyberRewardedAgent
        agent.showAd()
        agent.beginRequest()
        idle()
        agent.onAdEnteredErrorState(null, null)
        agent.disposeAd()
        agent.showAd()
        // Showing before any load fails with Ad Not Ready; the error state with no error gives
        // show failed null; after disposal the ad is not ready again.
        assertEquals(listOf("show failed Ad Not Ready", "loaded", "show failed null", "show failed Ad Not Ready"), agent.events)
        assertNull(agent.getCreativeIdentifier())
        assertFalse(agent.isAdCached())
    }
}
