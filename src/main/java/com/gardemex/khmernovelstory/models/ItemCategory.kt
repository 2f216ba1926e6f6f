/*
 * Holds one category row, filled by FragmentCategory from the admin panel's JSON.
 */
package com.gardemex.khmernovelstory.models

class ItemCategory(
    var category_id: String,
    var category_name: String?,
    var category_image: String?,
    var radio_count: Int
)
