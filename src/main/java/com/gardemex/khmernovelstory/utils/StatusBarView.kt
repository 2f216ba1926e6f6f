/*
 * A view that is as tall as the top system window inset, so it fills the status bar area. From
 * Lollipop on, it requests fullscreen layout so it receives insets. onApplyWindowInsets records
 * the top inset and consumes the insets. onMeasure then uses that stored height.
 */
package com.gardemex.khmernovelstory.utils

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets

class StatusBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var mStatusBarHeight = 0

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On earlier versions this never runs, so the height stays 0.
            mStatusBarHeight = insets.systemWindowInsetTop
            return insets.consumeSystemWindowInsets()
        }
        return insets
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the height spec and takes the full width size. Until insets arrive, it measures
        // 0 tall.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), mStatusBarHeight)
    }
}
