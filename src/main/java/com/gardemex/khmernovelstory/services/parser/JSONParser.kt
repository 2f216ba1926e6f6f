/*
 * Runs blocking HTTP GET and POST calls with OkHttp and returns the response body as text. Each
 * call builds its own client with 7000 ms read and write timeouts. Any failure is printed and
 * turned into an empty string, so callers cannot tell an error from an empty body.
 */
package com.gardemex.khmernovelstory.services.parser

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object JSONParser {
    fun okHttpGET(url : String) : String {
        val response: Response
        val client = OkHttpClient.Builder()
            .readTimeout(7000, TimeUnit.MILLISECONDS)
            .writeTimeout(7000, TimeUnit.MILLISECONDS).build()

        val getRequest = Request.Builder().url(url).build()
        // execute() runs synchronously on the caller's thread until the response arrives or a
        // timeout fires.
        return try {
            response = client.newCall(getRequest).execute()
            response.body()!!.string()
        } catch (e : Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun okHttpPost(url: String, requestBody: RequestBody): String {
        val response: Response
        val client = OkHttpClient.Builder()
            .readTimeout(7000, TimeUnit.MILLISECONDS)
            .writeTimeout(7000, TimeUnit.MILLISECONDS).build()

        val postRequest = Request.Builder().url(url).post(requestBody).build()

        return try {
            response = client.newCall(postRequest).execute()
            response.body()!!.string()
        } catch (e : Exception) {
            e.printStackTrace()
            ""
        }
    }
}
