/*
 * Seek-bar listener that moves the shared player once the user lets go of the bar. It does not
 * seek while the thumb is being dragged. The progress value is turned into a playback position
 * using the current radio item's duration.
 */
package com.gardemex.khmernovelstory.activities

import android.widget.SeekBar
import com.gardemex.khmernovelstory.utils.Constant
import com.gardemex.khmernovelstory.utils.Tools

class InitComponentSeekBarListener : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val progress = seekBar.progress
        try {
            // This throws, and the catch below skips the seek, if the player is null or
            // Constant.position is outside item_radio.
            Constant.simpleExoPlayer!!
                .seekTo(Tools.getSeekFromPercentage(progress, Tools.calculateTime(Constant.item_radio[Constant.position].duration).toLong()))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
