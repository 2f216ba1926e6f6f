/*
 * A single shared dialog button listener whose click handler takes no action at all.
 */
package com.gardemex.khmernovelstory.activities

import android.content.DialogInterface

object OpenTimeSelectDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
