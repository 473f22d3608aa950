/* Stand-in for the FairBid SDK's network list (an ad service, served by no registry). */
package com.fyber.fairbid.mediation

enum class Network(val marketingName: String) {
    META("Meta Audience Network"),
    FYBERMARKETPLACE("Fyber Marketplace"),
    ADCOLONY("AdColony"),
    PANGLE("Pangle"),
    MINTEGRAL("Mintegral"),
    VUNGLE("Vungle"),
    INMOBI("InMobi"),
    MYTARGET("myTarget"),
    TAPJOY("Tapjoy"),
    ADMOB("Google AdMob")
}
