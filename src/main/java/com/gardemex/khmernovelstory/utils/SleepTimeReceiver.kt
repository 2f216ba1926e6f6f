/*
 * Handles the sleep-timer broadcast by switching the stored timer off, then starting
 * RadioPlayerService with ACTION_STOP so playback stops.
 */
package com.gardemex.khmernovelstory.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.gardemex.khmernovelstory.services.RadioPlayerService

class SleepTimeReceiver : BroadcastReceiver() {
    internal var sharedPref: SharedPref? = null

    override fun onReceive(context: Context, intent: Intent) {
        sharedPref = SharedPref(context)
        // Resets the timer to off with zero values, so it no longer reads as active after it has
        // fired.
        if (sharedPref!!.isSleepTimeOn) {
            sharedPref!!.setSleepTime(false, 0, 0)
        }

        val i = Intent(context, RadioPlayerService::class.java)
        i.action = RadioPlayerService.ACTION_STOP
        context.startService(i)

    }

}
