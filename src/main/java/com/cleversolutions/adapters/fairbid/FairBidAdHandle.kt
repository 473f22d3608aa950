/*
 * Declares what each FairBid-backed ad exposes: its mediation info, the impression data it
 * captured, and a way to report a lost auction.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationInfo
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.LossNotificationReason

internal interface FairBidAdHandle {
    var mediationInfo: MediationInfo?
    fun notifyLoss(reason: LossNotificationReason)
    val impressionData: ImpressionData?
}
