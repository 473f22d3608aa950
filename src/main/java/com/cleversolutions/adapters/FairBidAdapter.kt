/*
 * Connects the FairBid and Inneractive SDKs to the mediation framework: it checks the app id,
 * builds banner, interstitial, rewarded and bidding units, and starts one of two SDK initializers.
 * The handler field keeps whichever initializer is chosen first. initBidding installs SdkStarter
 * if none exists, and initMain otherwise falls back to InneractiveInitializer, so whether
 * initBidding runs before initMain decides which start path runs. Mute and debug changes reach the
 * handler only once it is set, and both initializers report their result through onInitialized.
 */
package com.cleversolutions.adapters

import android.content.Context
import android.util.Log

import com.cleversolutions.adapters.fairbid.FairBidBiddingUnit
import com.cleversolutions.adapters.fairbid.FairBidHelper
import com.cleversolutions.adapters.fyber.FyberBannerAgent
import com.cleversolutions.adapters.fyber.FyberRewardedAgent
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.fyber.FairBid
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveUserConfig
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener.FyberInitStatus

import java.util.Calendar

import kotlin.reflect.KClass

class FairBidAdapter : MediationAdapter("FairBid") {

    override val adapterVersion: String
        get() = "8.2.3.1"

    override val networkClass: KClass<*>
        get() = InneractiveFullscreenAdActivity::class

    override val requiredVersion: String
        get() = "3.38.0"

    /**
     * Returns an empty string only when appID is non-empty and all digits; for example "12345"
     * passes, "" gives the empty-id message and "12a" gives the numbers-only message.
     */
    override val verifyError: String
        get() {
            if (appID.isEmpty()) return "App Id is empty"
            if (!appID.matches("[0-9]+".toRegex()))
                return "Invalid App Id. Only numbers required."
            return ""
        }

    override val versionAndVerify: String
        get() = InneractiveAdManager.getVersion()

    /**
     * Common surface for the two SDK start paths, so the adapter can forward mute and debug
     * changes without knowing which path is active.
     */
    private interface InitCallbacks {
        fun initialize()
        fun setMuted(muted: Boolean)
        fun setDebugMode(debug: Boolean)
    }

    /**
     * Null until initBidding or initMain sets it; neither replaces a value that is already set, so
     * the first of them to run chooses the initializer.
     */
    private var handler: InitCallbacks? = null

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Heights below 50 use the base implementation; a medium rectangle reads the "IdMREC" key,
        // and every other size reads "SpotId".
        return if (size.height < 50) {
            super.initBanner(info, size)
        } else if (size == AdSize.MEDIUM_RECTANGLE) {
            FyberBannerAgent(info.readSettings().bannerId("IdMREC"), null)
        } else {
            FyberBannerAgent(info.readSettings().bannerId("SpotId"), null)
        }
    }

    override fun initBidding(
        adType: Int,
        info: MediationInfo,
        adSize: AdSize?
    ): BiddingUnit? {
        val settings = info.readSettings()
        // A unit returned by crossMediation is used as is, which skips the placement lookup and
        // the handler setup.
        settings.crossMediation(info)?.let {
            return it
        }

        // Types 1, 2 and 4 map to the banner, interstitial and rewarded keys, and any other type
        // yields no unit. The short key is read first, and 0 counts as missing; then the key from
        // getRemoteField is tried, and a missing key or a 0 value returns null from initBidding.
        val placementId = when (adType) {
            1 -> "banner_Id"
            2 -> "inter_Id"
            4 -> "reward_Id"
            else -> return null
        }.let { key ->
            val id = settings.optInt(key, 0)
            if (id != 0) return@let id
            val fullKey = getRemoteField(
                adType,
                adSize,
                true,
                false
            ) ?: return null
            settings.optInt(fullKey, 0).also { if (it == 0) return null }
        }

        // Installs SdkStarter only when no initializer exists, so an earlier initMain keeps
        // InneractiveInitializer in place.
        if (handler == null) handler = SdkStarter()
        return FairBidBiddingUnit(adType, info, placementId.toString())
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return FyberRewardedAgent(info.readSettings().interId("SpotId"), null)
    }

    override fun initMain() {
        // Reuses the chosen initializer, which is SdkStarter after bidding setup, or else creates
        // InneractiveInitializer, and stores it so later mute and debug changes reach it.
        val callbacks = handler ?: InneractiveInitializer()
        handler = callbacks
        callbacks.initialize()
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return FyberRewardedAgent(info.readSettings().rewardId("SpotId"), null)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        handler?.setDebugMode(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        handler?.setMuted(muted)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Fills appID only when it is empty, so an id that is already set is kept.
        if (appID.isEmpty())
            appID = info.readSettings().optString("appId")
    }

    /**
     * Configures InneractiveAdManager, then passes itself as the listener to initialize; the
     * outcome arrives in onFyberMarketplaceInitialized.
     */
    private inner class InneractiveInitializer : InitCallbacks,
        OnFyberMarketplaceInitializedListener {
        override fun setMuted(muted: Boolean) {
            InneractiveAdManager.setMuteVideo(muted)
        }

        override fun setDebugMode(debug: Boolean) {
            InneractiveAdManager.setLogLevel(if (debug) Log.DEBUG else Log.INFO)
        }

        override fun initialize() {
            // When the SDK is already initialized, reports success at once without applying the
            // settings again.
            if (InneractiveAdManager.wasInitialized()) {
                onInitialized(true, "")
                return
            }

            InneractiveAdManager.setMediationName("CAS")
            InneractiveAdManager.setMediationVersion(CAS.getSDKVersion())
            setMuted(settings.mutedAdSounds)

            setDebugMode(settings.debugMode)
            // The check can return null; only an explicit true marks the audience as a child.
            val isChild = privacySettings.isAppliesCOPPA("Fyber")
            if (isChild != null && isChild)
                InneractiveAdManager.currentAudienceIsAChild()

            if (userID.isNotEmpty())
                InneractiveAdManager.setUserId(userID)

            val options = CAS.targetingOptions
            InneractiveUserConfig().apply {
                // Age is set only when InneractiveUserConfig accepts it, and gender 0 leaves the
                // gender unset.
                if (InneractiveUserConfig.ageIsValid(options.age))
                    setAge(options.age)
                // Gender: 0 - unknown, 1 - male, otherwise female
                if (options.gender != 0) setGender(
                    if (options.gender == 1)
                        InneractiveUserConfig.Gender.MALE
                    else
                        InneractiveUserConfig.Gender.FEMALE
                )
            }.also(InneractiveAdManager::setUserParams)

            InneractiveAdManager.initialize(
                contextService.context,
                appID, this
            )
        }

        /**
         * A null status, or any status not listed here (including success), counts as success:
         * privacy settings are applied and then success is reported.
         */
        override fun onFyberMarketplaceInitialized(status: FyberInitStatus?) {
            when (status) {
                FyberInitStatus.INVALID_APP_ID ->
                    onInitialized(false, "Invalid App ID")
                FyberInitStatus.FAILED ->
                    onInitialized(false, "Failed init")
                FyberInitStatus.FAILED_NO_KITS_DETECTED ->
                    onInitialized(false, "Invalid dependencies")
                else -> {
                    applyPrivacySettings()
                    onInitialized(true, "")
                }
            }
        }

        private fun applyPrivacySettings() {
            privacySettings.hasConsentGDPR("Fyber")?.let {
                InneractiveAdManager.setGdprConsent(it)
            }
            val ccpa = privacySettings.isOutSaleCCPA("Fyber")
            // Maps the CCPA answer to a US privacy string: unknown gives "1---", opted out gives
            // "1YY-", and not opted out gives "1YN-".
            InneractiveAdManager.setUSPrivacyString(
                if (ccpa == null) "1---"
                else if (ccpa) "1YY-" else "1YN-"
            )
        }
    }

    /**
     * initialize applies targeting and mute settings right away. If FairBid has not started, it
     * registers adapters and posts this object to the main thread through CASHandler.main, where
     * run starts FairBid.
     */
    private inner class SdkStarter : InitCallbacks, Runnable {
        override fun initialize() {
            applyTargeting()
            onMuteAdSoundsChanged(settings.mutedAdSounds)

            // An already started FairBid is reported as a success without being configured again.
            if (FairBid.hasStarted()) {
                onInitialized(true, "")
            } else {
                contextService.activity
                FairBidHelper.run { this@FairBidAdapter.registerAdapters() }
                CASHandler.main(this)
            }
        }

        private fun applyTargeting() {
            val options = CAS.targetingOptions
            // Gender: 1 - male, 2 - female
            if (options.gender == 1) {
                UserInfo.setGender(Gender.MALE)
            } else if (options.gender == 2) {
                UserInfo.setGender(Gender.FEMALE)
            }
            if (options.location != null)
                UserInfo.setLocation(options.location)
            // Any failure while setting targeting is logged as a warning and does not stop
            // initialization.
            try {
                // Turns age into a birth date by moving the current date back by that many years
                // and clearing the month and day fields; with age 30 the year moves back 30.
                if (options.age > 0) {
                    val cal = Calendar.getInstance()
                    cal.add(Calendar.YEAR, -options.age)
                    cal.clear(Calendar.MONTH)
                    cal.clear(Calendar.DAY_OF_MONTH)
                    UserInfo.setBirthDate(cal.time)
                }
            } catch (e: Throwable) {
                warning("Set User info failed: $e")
            }
        }

        override fun run() {
            try {
                val activity = contextService.activity
                FairBidHelper.recordTestSuiteDisplay(activity)
                // Initialize and start FairBid
                setUserInfo(activity)
                // Auto-requesting is turned off before start, and debug mode also enables FairBid
                // logs.
                FairBid.configureForAppId(appID).disableAutoRequesting().apply {
                    if (settings.debugMode) enableLogs()
                    // Tagged audience 1 means the user is a child
                    if (settings.taggedAudience == 1) {
                        disableAdvertisingId()
                        setUserAChild(true)
                    }
                }.start(activity)
                // Success is reported once start returns; any throwable in this block is reported
                // as a failure with its text.
                onInitialized(true, "")
            } catch (ex: Throwable) {
                onInitialized(false, ex.toString())
            }
        }

        override fun setMuted(muted: Boolean) {}

        private fun setUserInfo(context: Context) {
            if (userID.isNotEmpty()) UserInfo.setUserId(userID)
            // Uses the same CCPA-to-string mapping as the Inneractive path, passing the context
            // along with it.
            UserInfo.setIabUsPrivacyString(
                when (privacySettings.isOutSaleCCPA("Fyber")) {
                    true -> "1YY-"
                    false -> "1YN-"
                    else -> "1---"
                }, context
            )
            // GDPR consent is set only when the privacy settings give a definite answer.
            privacySettings.hasConsentGDPR("Fyber")?.let {
                UserInfo.setGdprConsent(it, context)
            }
        }

        /**
         * Debug mode switches FairBid debug logging and automation logging on or off together.
         */
        override fun setDebugMode(debug: Boolean) {
            Logger.setDebugLogging(debug)
            if (debug) Logger.enableAutomationLogging()
            else Logger.disableAutomationLogging()
        }
    }
}
