/*
 * Sends a tap on a link to the subclass instead of opening it. On finger lift, the touch point is
 * mapped to a character offset, and the first URLSpan covering that offset is passed to toLinkDo.
 */
package ru.lorlalor.core.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link handling that hands a tapped link's URL to toLinkDo instead of opening it.
 */
public abstract class CustomLinkMovementMethod extends LinkMovementMethod {

    /**
     * Called with the URL of the tapped link.
     */
    public abstract void toLinkDo(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Padding is removed and scroll is added, so the point is in layout coordinates. For
            // example, a tap at x 120 with 16 px of left padding and no scroll lands at layout x
            // 104.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // Asking for the zero-length range at the offset returns the spans that cover it. When
            // several do, only the first is used.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                toLinkDo(links[0].getURL());
                return true;
            }
        }
        // Other actions, and taps that hit no link, get the default handling.
        return super.onTouchEvent(widget, buffer, event);
    }
}
