/*
 * Fetches a playlist over HttpURLConnection and pulls a stream URL out of it, with the rule chosen
 * by type. For "m3u" it returns the first line containing "http" unchanged. For "m3u8" it only
 * checks that the first line is #EXTM3U and returns null. Any other type returns the first such
 * line cut to start at "http". Network and read errors are printed rather than thrown, and null
 * comes back when no line matched.
 */
package com.gardemex.khmernovelstory.services.parser

import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

//PARSING M3U AND M3U8 FILE AND RETURN TO URL

object ParserM3UToURL {
    fun parse(urlM3u: String, type: String) : String? {
        var urlString: String? = null
        try {
            val url = URL(urlM3u)
            val conn = url.openConnection() as HttpURLConnection
            val inputStream = conn.inputStream
            try {
                val `is` = BufferedReader(InputStreamReader(inputStream))
                var line: String?
                if (type == "m3u") {
                    // The matching line is kept whole, so any text before the URL on that line
                    // stays in the result.
                    while (`is`.readLine().also { line = it } != null) {
                        if (line!!.contains("http")) {
                            urlString = line
                            break
                        }
                    }
                    conn.disconnect()
                    `is`.close()
                    inputStream.close()
                } else if (type == "m3u8") {
                    try {
                        // Only checks the header: a missing or different first line raises an
                        // IOException that is caught here, and either way urlString stays null.
                        val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
                        val line1: String? = reader.readLine()
                        if (line1 != "#EXTM3U") {
                            throw IOException("Not an M3U8 playlist: $urlM3u")
                        }
                        reader.close()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }
                    conn.disconnect()
                    `is`.close()
                    inputStream.close()
                } else {
                    while (`is`.readLine().also { line = it } != null) {
                        if (line!!.contains("http")) {
                            conn.disconnect()
                            `is`.close()
                            line = line!!.substring(line!!.indexOf("http"))
                            Log.e("line", line!!)
                            return line
                        }
                    }
                    conn.disconnect()
                    `is`.close()
                    inputStream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return urlString
    }
}
