/*
 * Volley success callback that checks the "package_name" field of a JSON reply against the app's
 * fixed package name. On a match it only logs. On a mismatch it shows a dialog that cannot be
 * dismissed, and its OK button, through ValidateDialogClickListener, closes the main activity.
 */
package com.gardemex.khmernovelstory.activities

import android.support.v7.app.AlertDialog
import android.util.Log
import com.android.volley.Response
import com.gardemex.khmernovelstory.R
import org.json.JSONException
import org.json.JSONObject

internal class ValidateResponseListener<T>(val mainActivity: MainActivity) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        try {
            // getString throws JSONException when the key is missing, and the catch below then
            // only logs, so no dialog appears.
            val packageName = response.getString("package_name")
            if ("com.gardemex.khmernovelstory" == packageName) {
                Log.d("PACKAGE_NAME", "Package Name Validated : $packageName")
            } else {
                //close apps on wrong package name

                val alertDialog = AlertDialog.Builder(mainActivity)
                alertDialog.setTitle(mainActivity.resources.getString(R.string.msg_oops))
                alertDialog.setMessage(mainActivity.resources.getString(R.string.msg_validate))
                alertDialog.setPositiveButton(mainActivity.resources.getString(R.string.option_ok),
                    ValidateDialogClickListener(this))
                // With this off, back press and outside taps cannot close the dialog, so OK is the
                // only way out.
                alertDialog.setCancelable(false)
                alertDialog.show()

                Log.d("PACKAGE_NAME", "Package Name Refused")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            Log.d("INFO", "Do Nothing")
        }

    }
}
