package com.gardemex.khmernovelstory.utils

import android.content.Context
import android.support.v4.content.ContextCompat

import com.gardemex.khmernovelstory.R

class SharedPref(private val context: Context) {
    private val sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)

    val isSleepTimeOn: Boolean
        get() = sharedPreferences.getBoolean("sleep_time_on", false)

    /** Wall-clock time in ms at which the sleep timer fires. */
    val sleepTime: Long
        get() = sharedPreferences.getLong("sleep_time", 0)

    /** Request code of the timer's PendingIntent. */
    val sleepID: Int
        get() = sharedPreferences.getInt("sleep_id", 0)

    val firstColor: Int
        get() = sharedPreferences.getInt("first_color", ContextCompat.getColor(context, R.color.colorPrimary))

    val secondColor: Int
        get() = sharedPreferences.getInt("second_color", ContextCompat.getColor(context, R.color.colorAccent))

    fun setSleepTime(isTimerOn: Boolean, sleepTime: Long, id: Int) {
        sharedPreferences.edit()
            .putBoolean("sleep_time_on", isTimerOn)
            .putLong("sleep_time", sleepTime)
            .putInt("sleep_id", id)
            .apply()
    }

    /** Clears a timer whose time has already passed, e.g. while the app was not running. */
    fun setCheckSleepTime() {
        if (isSleepTimeOn && sleepTime <= System.currentTimeMillis()) {
            setSleepTime(false, 0, 0)
        }
    }
}
