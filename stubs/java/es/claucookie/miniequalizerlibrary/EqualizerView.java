// Stand-in for the mini equalizer library (es.claucookie.miniequalizerlibrary, not served here):
// three bars whose heights change every 120 ms from animateBars() until stopBars().
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Unlike the library, the layout's attributes such as bar colour and animation duration are
 * ignored here, so bars are always drawn white.
 */
public class EqualizerView extends View {
    private static final int BARS = 3;
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private final float[] heights = {0.3f, 0.6f, 0.45f};
    private boolean animating;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++) {
                heights[i] = 0.2f + 0.8f * random.nextFloat();
            }
            invalidate();
            postDelayed(this, 120);
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void animateBars() {
        if (!animating) {
            animating = true;
            post(step);
        }
    }

    public void stopBars() {
        animating = false;
        removeCallbacks(step);
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            float height = getHeight() * (animating ? heights[i] : 0.15f);
            canvas.drawRect(i * 2 * width, getHeight() - height, (i * 2 + 1) * width, getHeight(), paint);
        }
    }
}
