/*
 * Seek-bar listener that sets the music stream volume straight from the bar's progress.
 */
package com.gardemex.khmernovelstory.activities

import android.media.AudioManager
import android.widget.SeekBar

class VolumeSeekBarListener(private val am: AudioManager) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // The progress is used as the volume index as it stands, with flags 0. This also runs for
        // changes made in code, because fromUser is not checked.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }
}
