package com.gardemex.khmernovelstory.models

import java.io.Serializable

/**
 * One station, as the admin panel lists it and as the favourites table stores it. The no-argument
 * constructor is the one Gson uses.
 */
class ItemRadio() : Serializable {
    var id: Int = 0
    var radio_id: String = ""
    var radio_name: String? = null
    var radio_image: String? = null
    var radio_url: String? = null
    var category_name: String? = null
    /** "m:ss" or "h:mm:ss", read by Tools.calculateTime. */
    var duration: String = ""

    constructor(radio_id: String) : this() {
        this.radio_id = radio_id
    }

    constructor(radio_id: String, radio_name: String?, radio_image: String?, radio_url: String?, category_name: String?) : this() {
        this.radio_id = radio_id
        this.radio_name = radio_name
        this.radio_image = radio_image
        this.radio_url = radio_url
        this.category_name = category_name
    }
}
