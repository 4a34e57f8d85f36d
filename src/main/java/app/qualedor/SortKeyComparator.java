package app.qualedor;

import app.recycler.PrefetchTask;
import app.sorting.RankedItem;
import androidx.core.view.ViewCompat;
import app.ui2.ViewTags;
import app.util.ErrorUtils;

import java.util.WeakHashMap;

/**
 * kind picks both the element type and the order. Sorting elements of another type throws
 * ClassCastException.
 */
public final class SortKeyComparator implements java.util.Comparator {

    public final int kind;

    public SortKeyComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Kind 0 puts the longest segment first, because obj2's length is compared against
                // obj's.
                Segment segment = (Segment) obj2;
                Integer length = Integer.valueOf(segment.endMs - segment.startMs);
                Segment segment2 = (Segment) obj;
                return ErrorUtils.compareValues(length, Integer.valueOf(segment2.endMs - segment2.startMs));
            case 1:
                return ErrorUtils.compareValues(((Segment) obj).startMs, ((Segment) obj2).startMs);
            case 2:
                PrefetchTask task = (PrefetchTask) obj;
                PrefetchTask task2 = (PrefetchTask) obj2;
                // Kind 2 sorts tasks with a recyclerView first, then immediate ones, then higher
                // velocity, then smaller distance.
                int i = (task.recyclerView == null ? 1 : 0) - (task2.recyclerView == null ? 1 : 0);
                if (i != 0) {
                    if (task.recyclerView != null) {
                        return -1;
                    }
                } else {
                    boolean z = task.immediate;
                    boolean z2 = task2.immediate;
                    if (z == z2) {
                        // Plain subtraction assumes the velocity and distance differences fit in
                        // an int.
                        int i2 = task2.velocity - task.velocity;
                        if (i2 != 0) {
                            return i2;
                        }
                        int i3 = task.distance - task2.distance;
                        if (i3 != 0) {
                            return i3;
                        }
                        return 0;
                    }
                    if (z) {
                        return -1;
                    }
                    return 1;
                }
                return i;
            case 3:
                RankedItem item = (RankedItem) obj;
                // Kind 3 sorts by ascending rank, and kind 4 by ascending top edge.
                return item.rank - ((RankedItem) obj2).rank;
            case 4:
                android.view.View view = (android.view.View) obj;
                android.view.View view2 = (android.view.View) obj2;
                return view.getTop() - view2.getTop();
            default:
                android.view.View view3 = (android.view.View) obj;
                android.view.View view4 = (android.view.View) obj2;
                WeakHashMap weakHashMap = ViewTags.viewMap;
                // The default kind puts higher Z first. Equal Z returns 0, so a stable sort keeps
                // the input order.
                float depth = ViewCompat.getZ(view3);
                float depth2 = ViewCompat.getZ(view4);
                if (depth > depth2) {
                    return -1;
                }
                return depth < depth2 ? 1 : 0;
        }
    }
}
