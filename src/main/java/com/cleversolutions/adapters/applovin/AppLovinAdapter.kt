/*
 * Sets up and starts the AppLovin SDK as a mediation adapter. initMain applies the privacy flags,
 * builds SDK settings, creates the SDK instance, passes on the user ID and targeting, and then
 * starts initialization with this object as the listener, so onSdkInitialized reports success back
 * to the base class. When AppLovinAdUnits has ad unit IDs, the SDK runs in "max" mode with the
 * activity as context and those units passed to initialization; otherwise it uses the plain
 * context and "cas". Later debug and mute changes go straight to sdk, so initMain must have
 * assigned it first.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.sdk.AppLovinGender
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import java.util.Calendar
import kotlin.reflect.KClass

internal class AppLovinAdapter(net: String) : MediationAdapter(net),
    AppLovinSdk.SdkInitializationListener {

    /**
     * Assigned only in initMain; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sdk: AppLovinSdk

    override val requiredVersion: String
        get() = "11.10.0"

    override val adapterVersion: String
        get() = "11.10.0.0"

    override val versionAndVerify: String
        get() = AppLovinSdk.VERSION

    override val networkClass: KClass<*>
        get() = AppLovinFullscreenActivity::class

    override fun initMain() {
        // Any app ID that is not exactly 86 characters long is replaced by one of two built-in
        // keys, chosen by whether taggedAudience equals 1.
        if (appID.length != 86) {
            // Default ApplovinID, the first one for an audience tagged as children
            appID = if (settings.taggedAudience == 1)
                "UCIc5ZGtBpQ1CInAFK83XMtqltdWynpJxhuS04r8kPawa6Dr3AGIy5sB5XrEA2s56HeS28712r4eiGa5TG8e5J"
            else "TxhDiMQVbncc9h4M1QzqCMODZz7gMzTwuF8bbT6CKipTPuqQJoFV8dihbrNzpxthA0ImTOyt6mLWeAxyyBS5q9"
        }

        val isMaxMediation = AppLovinAdUnits.getAdUnitIds().isNotEmpty()
        val context = if (isMaxMediation) contextService.activity else contextService.context
        // Europe Consent
        privacySettings.hasConsentGDPR("AppLovin")?.let {
            // Each privacy flag is passed on only when the settings return a non-null answer for
            // AppLovin, so an unknown answer leaves the SDK's own default.
            AppLovinPrivacySettings.setHasUserConsent(it, context)
        }

        // USA laws about privacy
        privacySettings.isOutSaleCCPA("AppLovin")?.let {
            AppLovinPrivacySettings.setDoNotSell(it, context)
        }

        // USA COPPA for child directed
        privacySettings.isAppliesCOPPA("AppLovin")?.let {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(it, context)
        }

        // Prepare AppLovin Settings
        val settings = AppLovinSdkSettings(context)
        // The local settings shadows the adapter's settings, so this.settings is needed to read
        // the adapter values.
        settings.isMuted = this.settings.mutedAdSounds
        if (this.settings.debugMode) settings.setVerboseLogging(true)
        if (isMaxMediation) {
            settings.setInitializationAdUnitIds(AppLovinAdUnits.getAdUnitIds())
        }
        settings.setCreativeDebuggerEnabled(false)

        // Init the SDK configuration with SDK key and Settings
        sdk = AppLovinSdk.getInstance(appID, settings, context)
        sdk.setMediationProvider(if (isMaxMediation) "max" else "cas")

        // Track ID
        if (userID.isNotEmpty()) {
            sdk.userIdentifier = userID
        }

        // Registration happens before initializeSdk, while the SDK instance already exists.
        AppLovinAdUnits.register(this)

        // Set targeting: gender 1 is male, 2 is female
        val targetingData = sdk.targetingData
        CAS.targetingOptions.apply {
            if (gender == 1)
                targetingData.gender = AppLovinGender.MALE
            else if (gender == 2)
                targetingData.gender = AppLovinGender.FEMALE
            try {
                if (age > 0) {
                    val year = Calendar.getInstance().get(Calendar.YEAR)
                    // For example, an age of 30 gives a birth year 30 below the current calendar
                    // year; an age of zero or less sets no year.
                    targetingData.yearOfBirth = year - age
                }
            } catch (e: Throwable) {
                // A targeting failure is only logged, and SDK initialization still goes ahead.
                warning(e.toString())
            }
        }
        // Start Init SDK
        sdk.initializeSdk(this)
    }

    override fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        // Success is reported with an empty message whatever the configuration holds.
        onInitialized(true, "")
    }

    override fun onDebugModeChanged(debug: Boolean) {
        sdk.settings.setVerboseLogging(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk.settings.isMuted = muted
    }
}
