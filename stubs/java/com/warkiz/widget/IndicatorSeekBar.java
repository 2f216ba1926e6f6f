// Stand-in for IndicatorSeekBar (com.warkiz.widget, not served here): only the members MainActivity calls.
// A real SeekBar whose progress runs from min to max.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Unlike the library's own drawn View, this wraps a platform SeekBar, so no indicator bubble or
 * tick marks appear and every value is a whole number.
 */
public class IndicatorSeekBar extends FrameLayout {
    private final SeekBar seekBar;
    private int min;
    private OnSeekChangeListener listener;

    private IndicatorSeekBar(Context context) {
        super(context);
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onSeeking(new SeekParams(IndicatorSeekBar.this, getProgress(), fromUser));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public int getProgress() {
        return seekBar.getProgress() + min;
    }

    public void setProgress(float progress) {
        seekBar.setProgress(Math.round(progress) - min);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public static final class Builder {
        private final Context context;
        private float min;
        private float max = 100;
        private float progress;
        private int thumbColor;
        private int indicatorColor;
        private int trackProgressColor;

        Builder(Context context) {
            this.context = context;
        }

        public Builder min(float min) {
            this.min = min;
            return this;
        }

        public Builder max(float max) {
            this.max = max;
            return this;
        }

        public Builder progress(float progress) {
            this.progress = progress;
            return this;
        }

        public Builder thumbColor(int color) {
            thumbColor = color;
            return this;
        }

        /** The colour of the value shown above the thumb; here the value is the bar's background. */
        public Builder indicatorColor(int color) {
            indicatorColor = color;
            return this;
        }

        public Builder trackProgressColor(int color) {
            trackProgressColor = color;
            return this;
        }

        public IndicatorSeekBar build() {
            IndicatorSeekBar bar = new IndicatorSeekBar(context);
            // Bounds are rounded here, while the library keeps them as floats: min 0.5 becomes 1
            // and max 10.4 becomes 10, so the inner SeekBar runs 0 to 9.
            bar.min = Math.round(min);
            bar.seekBar.setMax(Math.round(max) - bar.min);
            bar.setProgress(progress);
            bar.seekBar.setThumbTintList(ColorStateList.valueOf(thumbColor));
            bar.seekBar.setProgressTintList(ColorStateList.valueOf(trackProgressColor));
            bar.seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(indicatorColor));
            return bar;
        }
    }
}
