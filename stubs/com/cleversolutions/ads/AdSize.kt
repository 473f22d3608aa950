/*
 * Stand-in for the mediation host's ad size (the host is the maker's own SDK and is not used):
 * only what the adapters read.
 */
package com.cleversolutions.ads

data class AdSize(val width: Int, val height: Int) {
    companion object {
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
