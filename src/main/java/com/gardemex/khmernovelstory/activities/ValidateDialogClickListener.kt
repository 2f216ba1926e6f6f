/*
 * Button handler for the package check dialog: any click finishes the main activity held by the
 * response listener.
 */
package com.gardemex.khmernovelstory.activities

import android.content.DialogInterface

internal class ValidateDialogClickListener(private val listener: ValidateResponseListener<*>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        listener.mainActivity.finish()
    }
}
