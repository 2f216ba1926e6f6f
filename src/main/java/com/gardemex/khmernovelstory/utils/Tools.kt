/*
 * Provides helpers for a playlist player: a connectivity check, toasts, cyclic movement through
 * the shared Constant.position over Constant.item_radio, forwarding of item clicks to an optional
 * listener, a result receiver that is polled, and conversions between time strings, milliseconds
 * and progress percentages. The companion's formatting and seek helpers are static, while the
 * instance helpers need a Context. milliSecondsToTimer reads the duration of the item at
 * Constant.position through calculateTime, so moving the position with getPosition changes how
 * later times are formatted.
 */
package com.gardemex.khmernovelstory.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.ResultReceiver
import android.text.format.DateUtils
import android.util.Log
import android.widget.Toast
import java.util.StringTokenizer
import java.util.regex.Pattern

class Tools {
    private val _context: Context
    private val sharedPref: SharedPref
    /**
     * Stays null unless the two-argument constructor is used, in which case clickListener does
     * nothing.
     */
    private var onItemClickListenerEvent: onItemClickListener? = null

    constructor(context: Context) {
        _context = context
        sharedPref = SharedPref(context)
    }

    constructor(context: Context, onItemClickListenerEvent: onItemClickListener) {
        _context = context
        sharedPref = SharedPref(context)
        this.onItemClickListenerEvent = onItemClickListenerEvent
    }

    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager =
                _context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // Reports false when there is no active network, and also when one exists but is not
            // connected.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    fun showToast(msg: String) {
        Toast.makeText(_context, msg, Toast.LENGTH_LONG).show()
    }

    fun convertToMilliSeconds(s: String): Long {
        var result: Long = 0
        val p: Pattern
        // The Kotlin literal here is a backslash followed by a colon, so most inputs take the
        // second pattern, whose unescaped dot matches any single separator, a colon included.
        p = if (s.contains("\\:")) {
            Pattern.compile("(\\d+):(\\d+)")
        } else {
            Pattern.compile("(\\d+).(\\d+)")
        }
        val m = p.matcher(s)
        if (m.matches()) {
            val minutes = m.group(1).toInt()
            val seconds = m.group(2).toInt()
            // The first number is scaled as hours and the second as minutes, e.g. "3.45" gives
            // 3*3,600,000 + 45*60,000 = 13,500,000; input that does not match returns 0.
            result = minutes * 60L * 60 * 1000 + seconds * 60 * 1000
        }
        return result
    }

    /**
     * Wraps around both ends, e.g. with five items next from 4 goes to 0 and previous from 0 goes
     * to 4.
     */
    fun getPosition(isNext: Boolean) {
        if (isNext) {
            if (Constant.position != Constant.item_radio.size - 1) {
                Constant.position++
            } else {
                Constant.position = 0
            }
        } else {
            if (Constant.position != 0) {
                Constant.position--
            } else {
                Constant.position = Constant.item_radio.size - 1
            }
        }
    }

    fun clickListener(pos: Int, type: String) {
        if (onItemClickListenerEvent != null) {
            onItemClickListenerEvent!!.onClick(pos, type)
        }
    }

    interface onItemClickListener {
        fun onClick(position: Int, type: String)
    }

    inner class IMMResult : ResultReceiver(null) {
        /**
         * Volatile so that a value written by the delivering thread is seen by the thread polling
         * in getResult.
         */
        @Volatile
        private var result = -1

        public override fun onReceiveResult(r: Int, data: Bundle?) {
            result = r
        }

        // poll result value for up to 500 milliseconds
        fun getResult(): Int {
            var i = 0
            try {
                // -1 means nothing has been received yet; at most five 100 ms sleeps are taken,
                // and -1 is returned if no result arrived.
                while (result == -1 && i < 500) {
                    Thread.sleep(100)
                    i += 100
                }
            } catch (e: InterruptedException) {
                Log.e("IMMResult", e.message)
            }
            return result
        }
    }

    //Play Music
    companion object {
        fun milliSecondsToTimer(milliseconds: Long): String {
            var finalTimerString = ""

            // Convert total duration into time
            val hours = (milliseconds / (1000 * 60 * 60)).toInt()
            val minutes = (milliseconds % (1000 * 60 * 60)).toInt() / (1000 * 60)
            val seconds = (milliseconds % (1000 * 60 * 60) % (1000 * 60) / 1000).toInt()

            // Add hours if there
            if (calculateTime(Constant.item_radio.get(Constant.position).duration) / (1000 * 60 * 60) != 0) {
                finalTimerString = "$hours:"
            }

            // Prepending 0 to seconds if it is one digit
            val secondsString = if (seconds < 10) {
                "0$seconds"
            } else {
                "" + seconds
            }
            // Minutes are always padded to two digits, seconds likewise above.
            finalTimerString = if (minutes < 10) {
                finalTimerString + "0" + minutes + ":" + secondsString
            } else {
                "$finalTimerString$minutes:$secondsString"
            }

            // return timer string
            return finalTimerString
        }

        /**
         * Function to get Progress percentage
         *
         * @param currentDuration
         * @param totalDuration
         */
        fun getProgressPercentage(currentDuration: Long, totalDuration: Long): Int {
            // Both values are truncated to whole seconds first, e.g. 90,500 of 180,000 gives
            // 90/180*100 = 50; a total under one second divides by zero, and a NaN result converts
            // to 0.
            val currentSeconds = currentDuration / 1000
            val totalSeconds = totalDuration / 1000

            // calculating percentage
            val percentage = currentSeconds.toDouble() / totalSeconds.toDouble() * 100

            // return percentage
            return percentage.toInt()
        }

        /**
         * Function to change progress to timer
         *
         * @param percentage    -
         * @param totalDuration total duration in milliseconds
         * @return current duration in milliseconds
         */
        fun getSeekFromPercentage(percentage: Int, totalDuration: Long): Long {
            val totalSeconds = totalDuration / 1000

            // calculating percentage
            val currentDuration = percentage * totalSeconds / 100 * DateUtils.SECOND_IN_MILLIS

            // return current duration in milliseconds
            return currentDuration
        }

        /**
         * Function to convert String time hh:mm:ss to milliseconds
         *
         * @param duration - time in String
         */
        fun calculateTime(duration: String): Int {
            var hoursInSecond = 0
            var minutes = 0
            var seconds = 0
            try {
                // A colon-separated string forms one dot token, so toInt throws and the catch
                // retries with colons, e.g. "1:02:05" gives 3600+120+5 = 3725 s, returned as
                // 3,725,000; two tokens are read as minutes and seconds.
                val stringTokenizer = StringTokenizer(duration, ".")
                if (stringTokenizer.countTokens() == 3) {
                    hoursInSecond = stringTokenizer.nextToken().toInt()
                }
                minutes = stringTokenizer.nextToken().toInt()
                seconds = stringTokenizer.nextToken().toInt()
            } catch (e: Exception) {
                // A failure in this retry is not caught and propagates to the caller.
                val stringTokenizer = StringTokenizer(duration, ":")
                if (stringTokenizer.countTokens() == 3) {
                    hoursInSecond = stringTokenizer.nextToken().toInt()
                }
                minutes = stringTokenizer.nextToken().toInt()
                seconds = stringTokenizer.nextToken().toInt()
            }
            val totalTimeInSeconds = hoursInSecond * 3600 + minutes * 60 + seconds
            return totalTimeInSeconds * 1000
        }
    }
}
