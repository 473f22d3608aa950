package com.cleversolutions.adapters.applovin

import android.os.Looper
import com.applovin.sdk.AppLovinGender
import com.applovin.sdk.AppLovinPrivacySettings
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
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppLovinAdapterTest {

    @Before
    fun setUp() {
        startHost()
        // The SDK opens the app's own file, which Robolectric leaves unset.
        ContextService.context.applicationInfo.sourceDir = File.createTempFile("app", ".apk").path
        AppLovinAdUnits.getAdUnitIds().clear()
    }

    private fun started(appID: String = "") =
        newAdapter("com.cleversolutions.adapters.applovin.AppLovinAdapter", "AppLovin").apply {
            this.appID = appID
            initMain()
            // The SDK reports its start on the main looper about two seconds later.
            repeat(100) {
                if (events.isEmpty()) Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
        } as AppLovinAdapter

    @Test
    fun startsTheSdkWithHostOptions() {
        CAS.settings.apply { mutedAdSounds = true; debugMode = true; userID = "user" }
        CAS.targetingOptions.apply { gender = 2; age = 30 }
        CAS.privacySettings.apply { consentGDPR = true; outSaleCCPA = true; appliesCOPPA = false }
        val adapter = started()
        assertEquals(listOf("initialized"), adapter.events)
        val sdk = adapter.sdk
        assertSame(adapter, AppLovinAdUnits.adapter)
        assertEquals("cas", sdk.mediationProvider)
        assertTrue(sdk.sdkKey.startsWith("Txh"))
        assertTrue(sdk.settings.isMuted && sdk.settings.isVerboseLoggingEnabled)
        assertFalse(sdk.settings.isCreativeDebuggerEnabled)
        assertEquals("user", sdk.userIdentifier)
        assertEquals(AppLovinGender.FEMALE, sdk.targetingData.gender)
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, sdk.targetingData.yearOfBirth)
        val context = ContextService.context
        assertTrue(AppLovinPrivacySettings.hasUserConsent(context) && AppLovinPrivacySettings.isDoNotSell(context))
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUserSet(context))
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(context))

        adapter.onDebugModeChanged(false)
        adapter.onMuteAdSoundsChanged(false)
        assertFalse(sdk.settings.isMuted || sdk.settings.isVerboseLoggingEnabled)
    }

    @Test
    fun keyFollowsTheAudienceAndAdUnitsChooseMax() {
        CAS.settings.taggedAudience = 1
        AppLovinAdUnits.getAdUnitIds().add("0123456789abcdef")
        val child = started("short")
        assertTrue(child.sdk.sdkKey.startsWith("UCI"))
        assertEquals("max", child.sdk.mediationProvider)
        assertEquals(listOf("0123456789abcdef"), child.sdk.settings.initializationAdUnitIds)

        val own = "K".repeat(86)
        assertEquals(own, started(own).sdk.sdkKey)
    }
}
