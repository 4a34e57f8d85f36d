/*
 * An immutable value holding a coloured span from start to end, with value equality. equals
 * compares the floats with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f. hashCode
 * combines start, end and color with the multiplier 31 in the same way.
 */
package app.qualedor;

public final class Marker {
    public final int color;
    public final float end;
    public final float start;

    public Marker(float start, float end, int color) {
        this.start = start;
        this.end = end;
        this.color = color;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Marker)) {
            return false;
        }
        Marker marker = (Marker) obj;
        return Float.compare(this.start, marker.start) == 0 && Float.compare(this.end, marker.end) == 0 && this.color == marker.color;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.color) + ((Float.hashCode(this.end) + (Float.hashCode(this.start) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Marker(start=" + this.start + ", end=" + this.end + ", color=" + this.color + ")";
    }
}
