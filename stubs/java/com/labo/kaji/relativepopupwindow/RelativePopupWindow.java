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
        int[] place = new int[2];
        anchor.getLocationInWindow(place);
        int x = place[0] + offset(horizPos, anchor.getWidth(), content.getMeasuredWidth());
        int y = place[1] + offset(vertPos, anchor.getHeight(), content.getMeasuredHeight());
        showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, x, y);
    }

    /** Where the popup starts against the anchor along one axis: 1 before it, 2 after it, else centred. */
    private static int offset(int position, int anchorSize, int size) {
        if (position == 1) {
            return -size;
        }
        return position == 2 ? anchorSize : (anchorSize - size) / 2;
    }
}
