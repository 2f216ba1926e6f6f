// Stand-in for RelativePopupWindow (com.labo.kaji.relativepopupwindow, not served here): a
// PopupWindow shown against an anchor view. Vertical: 0 centre, 1 above, 2 below; horizontal:
// 0 centre, 1 left of, 2 right of the anchor.
package com.labo.kaji.relativepopupwindow;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class RelativePopupWindow extends PopupWindow {
    public RelativePopupWindow(Context context) {
        super(context);
    }

    public void showOnAnchor(View anchor, int vertPos, int horizPos) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] place = new int[2];
        anchor.getLocationInWindow(place);
        int x = place[0];
        int y = place[1];
        if (horizPos == 1) {
            x -= width;
        } else if (horizPos == 2) {
            x += anchor.getWidth();
        } else {
            x += (anchor.getWidth() - width) / 2;
        }
        if (vertPos == 1) {
            y -= height;
        } else if (vertPos == 2) {
            y += anchor.getHeight();
        } else {
            y += (anchor.getHeight() - height) / 2;
        }
        showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);
    }
}
