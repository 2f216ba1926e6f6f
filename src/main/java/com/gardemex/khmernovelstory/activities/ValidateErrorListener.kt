/*
 * Shared Volley error callback that only writes a debug log entry, so a failed request changes
 * nothing else.
 */
package com.gardemex.khmernovelstory.activities

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

internal object ValidateErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Log.d("INFO", "Do Nothing")
    }
}
