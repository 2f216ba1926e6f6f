/*
 * Holds process-wide values in companion-object fields. These are API endpoint strings built from
 * Config values, JSON key names, and mutable playback fields such as the current player, position
 * and radio list, which any code can read or replace.
 */
package com.gardemex.khmernovelstory.utils

import com.google.android.exoplayer2.SimpleExoPlayer
import com.gardemex.khmernovelstory.Config
import com.gardemex.khmernovelstory.models.ItemRadio

import java.io.Serializable

class Constant : Serializable {
    companion object{
        private const val serialVersionUID = 1L

        var metadata: String? = null
        var position: Int = 0
        var simpleExoPlayer: SimpleExoPlayer? = null
        val URL_RECENT_RADIO = Config.ADMIN_PANEL_URL + "/services/api.php?get_recent_radio"
        val URL_CATEGORY_RADIO = Config.ADMIN_PANEL_URL + "/services/api.php?get_category_index"
        /**
         * URL_RADIO_BY_CATEGORY and URL_RADIO_SEARCH end with '=', so a value goes straight after
         * them. SECURITY_KEY starts with '&' so it can follow an existing query.
         */
        val URL_RADIO_BY_CATEGORY = Config.ADMIN_PANEL_URL + "/services/api.php?category_id="
        val URL_RADIO_SEARCH = Config.ADMIN_PANEL_URL + "/services/api.php?search="
        val URL_PRIVACY_POLICY = Config.ADMIN_PANEL_URL + "/services/api.php?get_privacy_policy"
        val URL_PACKAGE_NAME = Config.ADMIN_PANEL_URL + "/services/api.php?get_package_name"
        val SECURITY_KEY = "&api_key=" + Config.API_KEY

        val JSON_ARRAY_NAME = "YourRadioApp"

        val RECENT_RADIO_ID = "radio_id"
        val RECENT_RADIO_NAME = "radio_name"
        val RECENT_RADIO_IMAGE = "radio_image"
        val RECENT_RADIO_URL = "radio_url"
        val RECENT_CATEGORY_NAME = "category_name"

        /**
         * These Booleans are nullable, so reads must handle null even though each one starts with
         * a value.
         */
        var is_playing : Boolean? = false
        var radio_type : Boolean? = true
        var is_app_open: Boolean? = false
        var item_radio = ArrayList<ItemRadio>()

        val DELAY_PROGRESS = 1000
        val DELAY_REFRESH_SHORT = 1000

    }
}
