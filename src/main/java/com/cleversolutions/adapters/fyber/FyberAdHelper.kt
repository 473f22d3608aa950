/*
 * Turns Inneractive SDK load errors and impression data into calls on the mediation agent. Both
 * functions are extensions on MediationAgent, and the banner and rewarded agents bring them into
 * scope with FyberAdHelper.run.
 */
package com.cleversolutions.adapters.fyber

import com.cleversolutions.ads.mediation.MediationAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveErrorCode

internal object FyberAdHelper {

    fun MediationAgent.reportLoadError(
        error: InneractiveErrorCode?
    ) {
        // A null code is handled like NO_FILL, so error.toString() is never reached with null.
        // Timeout and connection codes share code 2, app-id and spot-configuration codes share 6,
        // and any unlisted code falls to 0 with the enum name as its message.
        when (error) {
            null, InneractiveErrorCode.NO_FILL -> onAdFailedToLoad("No Fill", 3)
            InneractiveErrorCode.CONNECTION_TIMEOUT, InneractiveErrorCode.CONNECTION_ERROR, InneractiveErrorCode.LOAD_TIMEOUT, InneractiveErrorCode.IN_FLIGHT_TIMEOUT -> onAdFailedToLoad(
                error.toString(),
                2
            )
            InneractiveErrorCode.UNKNOWN_APP_ID,
            InneractiveErrorCode.INVALID_INPUT,
            InneractiveErrorCode.ERROR_CONFIGURATION_MISMATCH,
            InneractiveErrorCode.ERROR_CONFIGURATION_NO_SUCH_SPOT,
            InneractiveErrorCode.SPOT_DISABLED,
            InneractiveErrorCode.UNSUPPORTED_SPOT -> onAdFailedToLoad(
                error.toString(),
                6
            )
            InneractiveErrorCode.SDK_NOT_INITIALIZED, InneractiveErrorCode.SDK_NOT_INITIALIZED_OR_CONFIG_ERROR -> onAdFailedToLoad(
                "Not initialized",
                0
            )
            else -> onAdFailedToLoad(error.toString(), 0)
        }
    }

    fun MediationAgent.reportImpressionRevenue(impressionData: ImpressionData) {
        // Non-USD pricing falls back to the agent's CPM converted to a single impression
        val revenue = if (impressionData.pricing.currency == "USD") {
            impressionData.pricing.value
        } else {
            // For example, a cpm of 2.5 is reported as 0.0025.
            cpm / 1000.0
        }
        onAdRevenuePaid(revenue, 0)
    }

}
