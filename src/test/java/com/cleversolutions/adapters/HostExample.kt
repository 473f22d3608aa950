/*
 * Runs the FairBid and AppLovin adapters once as the host would, with options read from a JSON
 * settings file, and prints every event they report. FairBid is prepared and checked with
 * verifyError first; if the check passes, each of four ads is made either as a bidding unit, all
 * created before initMain, or directly through initBanner, initInterstitial and initRewarded. Each
 * ad is then loaded, by bidding or by beginRequest, and the full-screen ones are shown, with the
 * main looper idled after each step. AppLovin is started last, and the run waits until it reports.
 */
package com.cleversolutions.adapters

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidRequest
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The example: does the host's part with the settings FILE of -Dexample.settings=FILE (see the
 * README), and prints what the adapters report to the host.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        // Without the property, example.json is read from the working directory; a missing file or
        // invalid JSON makes the run fail.
        val file = JSONObject(File(System.getProperty("example.settings") ?: "example.json").readText())
        startHost()
        CAS.settings.apply {
            userID = file.optString("userId")
            mutedAdSounds = file.optBoolean("muted")
            debugMode = file.optBoolean("debug")
            taggedAudience = file.optInt("taggedAudience")
        }
        CAS.targetingOptions.apply {
            age = file.optInt("age")
            gender = file.optInt("gender")
        }
        CAS.privacySettings.apply {
            // A key that is missing or null leaves the answer unknown rather than false.
            consentGDPR = file.answer("gdpr")
            outSaleCCPA = file.answer("ccpa")
            appliesCOPPA = file.answer("coppa")
        }
        runFairBid(info(file.getJSONObject("fairbid").toString()), file.optBoolean("bidding"))

        val appLovin = newAdapter("com.cleversolutions.adapters.applovin.AppLovinAdapter", "AppLovin")
        appLovin.listener = { println("AppLovin: $it") }
        // The AppLovin SDK answers from its own threads, so the run waits with awaitReport instead
        // of a single idle.
        appLovin.initMain()
        awaitReport(appLovin)
    }

    private fun JSONObject.answer(key: String) = if (isNull(key)) null else getBoolean(key)

    private fun runFairBid(info: MediationInfo, bidding: Boolean) {
        val adapter = newAdapter(FAIRBID)
        adapter.listener = { println("FairBid: $it") }
        adapter.prepareSettings(info)
        val error = adapter.verifyError
        println("FairBid verifyError: \"$error\"")
        // Stops the FairBid part when the settings fail verification.
        if (error.isNotEmpty()) return

        val ads = listOf(
            Triple("banner 320x50", 1, AdSize(320, 50)),
            Triple("banner 300x250", 1, AdSize.MEDIUM_RECTANGLE),
            Triple("interstitial", 2, null),
            Triple("rewarded", 4, null)
        )
        // Units are made before initMain, in the same order as in FairBidTest, so FairBid is the
        // SDK that gets started.
        val units = ads.map { (_, type, size) -> if (bidding) adapter.initBidding(type, info, size) else null }
        adapter.initMain()
        idle()

        ads.forEachIndexed { i, (name, type, size) ->
            val say: (String) -> Unit = { println("$name: $it") }
            // A null unit means the settings give no id for that type.
            val agent: MediationAgent? = if (bidding) units[i]?.let { unit ->
                unit.listener = say
                unit.bid(BidRequest())
                unit.agent
            } else when (type) {
                1 -> adapter.initBanner(info, size!!)
                2 -> adapter.initInterstitial(info)
                else -> adapter.initRewarded(info)
            }
            if (agent == null) return@forEachIndexed println("$name: no bidding id in the settings")
            agent.listener = say
            // For a bidding banner, setting the size is what starts the load.
            if (agent is MediationBannerAgent) agent.size = size!!
            // Only ads made without bidding need an explicit request; a bidding unit has already
            // requested through bid.
            if (!bidding) agent.beginRequest()
            idle()
            // Banners are only loaded, never shown.
            if (type == 1) return@forEachIndexed
            agent.showAd()
            idle()
        }
    }
}
