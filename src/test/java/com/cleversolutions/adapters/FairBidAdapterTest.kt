/*
 * Checks that prepareSettings reads appId from the settings JSON, puts an empty or non-numeric id
 * into verifyError, and that an adapter with a valid id reports its SDK, adapter and required
 * versions.
 */
package com.cleversolutions.adapters

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidAdapterTest {

    @Test
    fun prepareSettingsReadsAppIdAndVerifiesIt() {
        val adapter = newAdapter(FAIRBID)
        adapter.prepareSettings(info("""{"appId":""}"""))
        assertEquals("App Id is empty", adapter.verifyError)

        adapter.prepareSettings(info("""{"appId":"12a"}"""))
        assertEquals("Invalid App Id. Only numbers required.", adapter.verifyError)

        val valid = newAdapter(FAIRBID)
        valid.prepareSettings(info("""{"appId":"1234"}"""))
        // A second call does not replace the id already read, so appID stays 1234 rather than 999.
        valid.prepareSettings(info("""{"appId":"999"}"""))
        assertEquals("1234", valid.appID)
        assertEquals("", valid.verifyError)
        assertEquals("8.2.3", valid.versionAndVerify)
        assertEquals("8.2.3.1", valid.adapterVersion)
        assertEquals("3.38.0", valid.requiredVersion)
    }
}
