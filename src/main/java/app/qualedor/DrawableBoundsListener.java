/*
 * Keeps a SegmentBarDrawable sized to its view. On every layout change it sets the bounds to the
 * view's full width and height from the origin, then invalidates the drawable so it redraws.
 */
package app.qualedor;

import android.graphics.Rect;

public final class DrawableBoundsListener implements android.view.View.OnLayoutChangeListener {
    public final SegmentBarDrawable drawable;

    public DrawableBoundsListener(SegmentBarDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void onLayoutChange(android.view.View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.drawable.setBounds(new Rect(0, 0, view.getWidth(), view.getHeight()));
        this.drawable.invalidateSelf();
    }
}
