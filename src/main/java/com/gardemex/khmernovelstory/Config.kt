package com.gardemex.khmernovelstory

object Config {
    /**
     * The admin panel that serves the API and the images. Here it is the stand-in in
     * stubs/admin on this machine (see README).
     */
    const val ADMIN_PANEL_URL = "http://localhost:8765"
    const val API_KEY = "local-api-key"

    const val ENABLE_RTL_MODE = false
    const val ENABLE_DRAWER_INFO = true
    const val OPEN_NOTIFICATION_LINK_IN_EXTERNAL_BROWSER = false

    const val ENABLE_ADMOB_BANNER_ADS = true
    const val ENABLE_ADMOB_INTERSTITIAL_ADS_ON_DRAWER_MENU = true

    const val ENABLE_MENU_WEBSITE = true
    const val ENABLE_MENU_FACEBOOK = true
    const val ENABLE_MENU_TWITTER = true
    const val ENABLE_MENU_INSTAGRAM = true
    const val ENABLE_MENU_EMAIL = true
}
