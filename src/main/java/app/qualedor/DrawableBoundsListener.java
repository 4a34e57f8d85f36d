package app.qualedor;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class DrawableBoundsListener implements android.view.View.OnLayoutChangeListener {
    public final SegmentBarDrawable drawable;

    public DrawableBoundsListener(SegmentBarDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void onLayoutChange(android.view.View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        Drawable drawable = this.drawable;
        drawable.setBounds(rect);
        drawable.invalidateSelf();
    }
}
