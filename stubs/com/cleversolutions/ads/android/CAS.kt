/*
 * Stand-in for the mediation host's global options (the host is the maker's own SDK and is not
 * used): the settings, targeting and privacy answers that the adapters read, set by a test or the
 * example.
 */
package com.cleversolutions.ads.android

import android.location.Location

class AdsSettings {
    var mutedAdSounds = false
    var debugMode = false
    var taggedAudience = 0
    var userID = ""
}

class TargetingOptions {
    var age = 0
    var gender = 0
    var location: Location? = null
}

/** Each answer is null while unknown; the network name is not used by the stand-in. */
class PrivacySettings {
    var consentGDPR: Boolean? = null
    var outSaleCCPA: Boolean? = null
    var appliesCOPPA: Boolean? = null

    fun hasConsentGDPR(net: String) = consentGDPR
    fun isOutSaleCCPA(net: String) = outSaleCCPA
    fun isAppliesCOPPA(net: String) = appliesCOPPA
}

object CAS {
    var settings = AdsSettings()
    var targetingOptions = TargetingOptions()
    var privacySettings = PrivacySettings()

    /**
     * A fixed string here, where the host SDK reports its own version; MarketplaceTest expects it
     * as mediationVersion.
     */
    fun getSDKVersion() = "1.0"
}
