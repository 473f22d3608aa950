/*
 * Holds the state the AppLovin adapter shares at start: a mutable list of ad unit ids handed out
 * by reference, and the adapter that registered itself.
 */
package com.cleversolutions.adapters.applovin

/**
 * The MAX ad unit ids in use, empty until some are added, and the adapter that started the SDK.
 */
internal object AppLovinAdUnits {

    private val adUnitIds = ArrayList<String>()

    var adapter: AppLovinAdapter? = null
        private set

    fun getAdUnitIds(): MutableList<String> = adUnitIds

    fun register(adapter: AppLovinAdapter) {
        this.adapter = adapter
    }
}
