/*
 * Passes each scroll position change, with the previous position, to a single listener. Setting a
 * listener replaces the one before it, and removeScrollViewListener clears it, so no more calls
 * are made.
 */
package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that reports its scrolling to one {@link ScrollViewListener}, and that other
 * views may scroll through onOverScrolled.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener;

    public ObservableScrollView(Context context) {
        this(context, null);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void removeScrollViewListener() {
        this.scrollViewListener = null;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The ScrollView handling runs first, and the listener is told afterwards.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Only widens the method to public so that code outside the view can call it. The
        // ScrollView behaviour is unchanged.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
