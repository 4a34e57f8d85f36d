/*
 * Groups a SegmentBarDrawable with the DrawableBoundsListener that keeps its bounds matched to a
 * view and with an OverlayAttachListener. equals and hashCode are computed over all three fields
 * and rely on each field's own equals and hashCode. All three are dereferenced directly, so none
 * may be null.
 */
package app.qualedor;

public final class MarkerState {
    public final OverlayAttachListener attachListener;
    public final SegmentBarDrawable drawable;
    public final DrawableBoundsListener layoutListener;

    public MarkerState(SegmentBarDrawable drawable, DrawableBoundsListener layoutListener, OverlayAttachListener attachListener) {
        this.drawable = drawable;
        this.layoutListener = layoutListener;
        this.attachListener = attachListener;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof MarkerState) && this.drawable.equals(((MarkerState) obj).drawable) && this.layoutListener.equals(((MarkerState) obj).layoutListener) && this.attachListener.equals(((MarkerState) obj).attachListener);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.attachListener.hashCode() + ((this.layoutListener.hashCode() + (this.drawable.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "MarkerState(drawable=" + this.drawable + ", layoutListener=" + this.layoutListener + ", attachListener=" + this.attachListener + ")";
    }
}
