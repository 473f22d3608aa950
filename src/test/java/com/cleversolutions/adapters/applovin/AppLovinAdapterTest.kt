/*
 * Starts the real AppLovin SDK through the adapter under Robolectric and checks what reaches it:
 * the SDK key, the mediation provider, settings, targeting and privacy flags. The adapter is built
 * by class name with the network name AppLovin, and each start waits with awaitReport, since the
 * SDK reports from its own threads. The ad unit list in AppLovinAdUnits persists between tests, so
 * setUp empties it.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.sdk.AppLovinGender
import com.applovin.sdk.AppLovinPrivacySettings
import com.cleversolutions.adapters.awaitReport
import com.cleversolutions.adapters.newAdapter
import com.cleversolutions.adapters.startHost
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppLovinAdapterTest {

    @Before
    fun setUp() {
        startHost()
        // AppLovinAdUnits is an object, so ids added by one test would otherwise reach the next
        // start.
        AppLovinAdUnits.getAdUnitIds().clear()
    }

    /**
     * An empty appID leaves the adapter to choose its own SDK key.
     */
    private fun started(appID: String = "") =
        newAdapter("com.cleversolutions.adapters.applovin.AppLovinAdapter", "AppLovin").apply {
            this.appID = appID
            initMain()
            awaitReport(this)
        } as AppLovinAdapter

    @Test
    fun startsTheSdkWithHostOptions() {
        CAS.settings.apply { mutedAdSounds = true; debugMode = true; userID = "user"; taggedAudience = 2 }
        CAS.targetingOptions.apply { gender = 2; age = 30 }
        CAS.privacySettings.apply { consentGDPR = true; outSaleCCPA = true; appliesCOPPA = false }
        val adapter = started()
        assertEquals(listOf("initialized"), adapter.events)
        val sdk = adapter.sdk
        // Starting registers the adapter in AppLovinAdUnits.
        assertSame(adapter, AppLovinAdUnits.adapter)
        // With no ad unit ids the mediation provider is cas.
        assertEquals("cas", sdk.mediationProvider)
        // With taggedAudience 2 the chosen key starts with Txh; with 1 it starts with UCI.
        assertTrue(sdk.sdkKey.startsWith("Txh"))
        assertTrue(sdk.settings.isMuted && sdk.settings.isVerboseLoggingEnabled)
        // Verbose logging follows debug mode, but the creative debugger stays off.
        assertFalse(sdk.settings.isCreativeDebuggerEnabled)
        assertEquals("user", sdk.userIdentifier)
        assertEquals(AppLovinGender.FEMALE, sdk.targetingData.gender)
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, sdk.targetingData.yearOfBirth)
        val context = ContextService.context
        assertTrue(AppLovinPrivacySettings.hasUserConsent(context) && AppLovinPrivacySettings.isDoNotSell(context))
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUserSet(context))
        // appliesCOPPA false is passed as set but not age restricted.
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(context))

        adapter.onDebugModeChanged(false)
        adapter.onMuteAdSoundsChanged(false)
        // Turning debug mode and muting off reaches the running SDK settings.
        assertFalse(sdk.settings.isMuted || sdk.settings.isVerboseLoggingEnabled)
    }

    @Test
    fun keyFollowsTheAudienceAndAdUnitsChooseMax() {
        CAS.settings.taggedAudience = 1
        AppLovinAdUnits.getAdUnitIds().add("0123456789abcdef")
        // This appID is not used as the key, while the 86-character one below is used as it is.
        val child = started("short")
        assertTrue(child.sdk.sdkKey.startsWith("UCI"))
        assertEquals("max", child.sdk.mediationProvider)
        // Registered ad unit ids make the provider max and are passed to the SDK's initialization.
        assertEquals(listOf("0123456789abcdef"), child.sdk.settings.initializationAdUnitIds)

        val own = "K".repeat(86)
        assertEquals(own, started(own).sdk.sdkKey)
    }
}
