/*
 * A single shared view click listener whose click handler takes no action.
 */
package com.gardemex.khmernovelstory.activities

import android.view.View

object InitComponentClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
