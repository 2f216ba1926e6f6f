/*
 * Downloads JSON from the URL passed as the first execute argument, off the main thread. It turns
 * each object in the configured array into an ItemRadio and reports through RadioListListener.
 * onStart runs before the background work and onEnd after it. onEnd receives "1" when parsing
 * finished or "0" if any step threw, plus the list gathered so far.
 */
package com.gardemex.khmernovelstory.utils

import android.os.AsyncTask

import com.gardemex.khmernovelstory.models.ItemRadio
import com.gardemex.khmernovelstory.services.parser.JSONParser

import org.json.JSONObject

class RadioTask(private val radioListListener: RadioListListener) : AsyncTask<String,String,String>() {
    /**
     * Filled in doInBackground and handed to onEnd in onPostExecute, which runs after the
     * background work completes.
     */
    private val arrayList = ArrayList<ItemRadio>()

    override fun onPreExecute() {
        radioListListener.onStart()
        super.onPreExecute()
    }

    override fun doInBackground(vararg args: String): String {

        try {

            // With no argument, args[0] throws and the catch turns this into "0".
            val jsonStr = JSONParser.okHttpGET(args[0])
            val mainJson = JSONObject(jsonStr)
            val jsonArray = mainJson.getJSONArray(Constant.JSON_ARRAY_NAME)
            for (i in 0 until jsonArray.length()) {
                val objJson = jsonArray.getJSONObject(i)
                // getString throws if a key is missing, which stops the loop. Items already added
                // stay in arrayList and still reach onEnd alongside "0".
                val radio_id = objJson.getString(Constant.RECENT_RADIO_ID)
                val radio_name = objJson.getString(Constant.RECENT_RADIO_NAME)
                val radio_image = objJson.getString(Constant.RECENT_RADIO_IMAGE)
                val radio_url = objJson.getString(Constant.RECENT_RADIO_URL)
                val category_name = objJson.getString(Constant.RECENT_CATEGORY_NAME)
                val item = ItemRadio(radio_id, radio_name, radio_image, radio_url, category_name)
                arrayList.add(item)

            }
            return "1"
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "0"
    }

    override fun onPostExecute(s: String) {
        radioListListener.onEnd(s,arrayList)
        super.onPostExecute(s)
    }

    interface RadioListListener {
        fun onStart()
        fun onEnd(success: String,arrayList: ArrayList<ItemRadio>)
    }
}
