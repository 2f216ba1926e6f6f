package com.gardemex.khmernovelstory.utils

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceManager

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

/**
 * Ad consent as a consent tool stores it on the device: the IAB TCF keys in the default
 * SharedPreferences. Ads are personalised only when GDPR does not apply or when purposes 1, 3 and
 * 4 (store information, build and use an ad profile) are consented; otherwise "npa" = "1".
 */
object GDPR {
    private var personalizedAds = false

    fun updateConsentStatus(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val consents = preferences.getString("IABTCF_PurposeConsents", "") ?: ""
        personalizedAds = preferences.getInt("IABTCF_gdprApplies", 1) == 0 ||
                listOf(0, 2, 3).all { consents.getOrNull(it) == '1' }
    }

    fun getBundleAd(activity: Activity): Bundle {
        val extras = Bundle()
        if (!personalizedAds) {
            extras.putString("npa", "1")
        }
        return extras
    }

    fun getAdRequest(activity: Activity): AdRequest {
        return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, getBundleAd(activity)).build()
    }
}
