/*
 * Stand-in for the mediation host's adapter and agent bases (the host is the maker's own SDK and
 * is not used): the members the adapters call or override. What an adapter or agent reports is
 * recorded in events and handed to the listener that a test or the example sets.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import org.json.JSONObject
import kotlin.reflect.KClass

open class Reporter {
    val events = ArrayList<String>()
    var listener: ((String) -> Unit)? = null

    fun report(event: String) {
        events.add(event)
        listener?.invoke(event)
    }
}

/** The activity that the host runs in, set by a test or the example. */
object ContextService {
    lateinit var activity: Activity
    val context: Context
        get() = activity.applicationContext
}

/** The settings the host hands a network, as a JSON object; a cross-mediation unit may be set. */
class MediationInfo(val net: String, val identifier: String, private val settings: String) {
    var crossMediation: BiddingUnit? = null

    fun readSettings() = MediationSettings(settings)
}

class MediationSettings(json: String) : JSONObject(json) {
    fun bannerId(key: String): String = optString(key)
    fun interId(key: String): String = optString(key)
    fun rewardId(key: String): String = optString(key)
    fun crossMediation(info: MediationInfo) = info.crossMediation
}

abstract class MediationAdapter(val net: String) : Reporter() {
    var appID = ""
    val settings get() = CAS.settings
    val privacySettings get() = CAS.privacySettings
    val userID get() = CAS.settings.userID
    val contextService get() = ContextService

    abstract val adapterVersion: String
    abstract val networkClass: KClass<*>
    abstract val requiredVersion: String
    abstract val versionAndVerify: String
    open val verifyError: String get() = ""

    abstract fun initMain()
    open fun prepareSettings(info: MediationInfo) {}
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        throw NotImplementedError("$net has no banner of $size")
    open fun initInterstitial(info: MediationInfo): MediationAgent = throw NotImplementedError()
    open fun initRewarded(info: MediationInfo): MediationAgent = throw NotImplementedError()
    open fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? = null
    open fun onDebugModeChanged(debug: Boolean) {}
    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    /** The key of the host's remote field that holds the id for this ad type. */
    fun getRemoteField(adType: Int, size: AdSize?, bidding: Boolean, optional: Boolean): String? =
        "remote_$adType"

    fun onInitialized(success: Boolean, error: String) {
        report(if (success) "initialized" else "init failed $error")
    }

    fun warning(message: String) = report("warning $message")
}

abstract class MediationAgent : Reporter() {
    internal var loadListener: BiddingUnit? = null
    var cpm = 0.0
    private var loaded = false
    val contextService get() = ContextService

    abstract fun requestAd()
    open fun showAd() {}
    open fun isAdCached() = loaded
    open fun getCreativeIdentifier(): String? = null
    open fun getIdentifier() = ""
    open fun getNetwork() = ""
    open fun getVersionInfo() = ""

    open fun disposeAd() {
        loaded = false
    }

    /** Waiting for the revenue report is the host's part; the stand-in reports revenue as it comes. */
    fun setWaitForPayments(wait: Boolean) {}

    fun beginRequest() = requestAd()

    fun findActivity() = contextService.activity

    fun onAdLoaded() {
        loaded = true
        report("loaded")
        loadListener?.onLoaded(this)
    }

    fun onAdFailedToLoad(message: String?, code: Int, delay: Float = -1f) {
        loaded = false
        report("failed $code $message" + if (delay < 0) "" else " retry $delay")
        loadListener?.onBidRequestFailed("$message")
    }

    fun showFailed(message: String) = report("show failed $message")
    fun onAdShown() = report("shown")
    fun onAdClicked() = report("clicked")
    fun onAdClosed() = report("closed")
    fun onAdCompleted() = report("completed")
    fun onAdRevenuePaid(revenue: Double, precision: Int) = report("revenue $revenue")
    fun warning(message: String) = report("warning $message")

    fun log(message: String, force: Boolean = false) {
        Log.d(getNetwork(), message)
    }
}

abstract class MediationBannerAgent : MediationAgent() {
    var size = AdSize(320, 50)
    abstract val view: View?

    open fun onRequestMainThread() {}
    open fun impressionComplete() {}

    fun requestMainThread() = CASHandler.main { onRequestMainThread() }

    fun setRefreshTimerPause(pause: Boolean) = report(if (pause) "refresh paused" else "refresh resumed")

    fun createLayoutParams(): ViewGroup.LayoutParams {
        val density = contextService.context.resources.displayMetrics.density
        return ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
    }
}
