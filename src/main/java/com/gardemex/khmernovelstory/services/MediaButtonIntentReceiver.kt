/*
 * Turns a media-button key press into a toggle request for RadioPlayerService, but only while that
 * service's instance is set. Intents with another action or without a key event are ignored.
 */
package com.gardemex.khmernovelstory.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.widget.Toast

class MediaButtonIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Toast.makeText(context, "Received!", Toast.LENGTH_SHORT).show()
        if (Intent.ACTION_MEDIA_BUTTON != intent.action) {
            return
        }
        val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return

        // Only the key-down half acts, so one press toggles once rather than on both down and up.
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Toggle playback only when the player service is running
            if (RadioPlayerService.instance != null) {
                val i = Intent(context, RadioPlayerService::class.java)
                i.action = RadioPlayerService.ACTION_TOGGLE
                context.startService(i)
            }
        }
        abortBroadcast()
    }
}
