/* Stand-in for the FairBid SDK's user data (an ad service, served by no registry): what is set is kept in values. */
package com.fyber.fairbid.user

import android.content.Context
import android.location.Location
import java.util.Date

enum class Gender { MALE, FEMALE }

object UserInfo {
    val values = HashMap<String, Any>()

    fun setGender(gender: Gender) { values["gender"] = gender }
    fun setLocation(location: Location?) { values["location"] = location ?: return }
    fun setBirthDate(date: Date) { values["birthDate"] = date }
    fun setUserId(id: String) { values["userId"] = id }
    fun setIabUsPrivacyString(value: String, context: Context) { values["usPrivacy"] = value }
    fun setGdprConsent(consent: Boolean, context: Context) { values["gdpr"] = consent }
}
