/*
 * Orders objects by a rule picked by kind. Kind 0 sorts segments by length, longest first, and
 * kind 1 by start time, earliest first. Kind 2 orders prefetch tasks, kind 3 sorts items by rank,
 * smallest first, and kind 4 sorts views by top edge, topmost first. Any other kind sorts views by
 * Z, highest first. Callers must pass objects of the type that the kind casts to.
 */
package app.qualedor;

import app.recycler.PrefetchTask;
import app.sorting.RankedItem;
import androidx.core.view.ViewCompat;
import app.util.ErrorUtils;

public final class SortKeyComparator implements java.util.Comparator {

    public final int kind;

    public SortKeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // Kind 0 puts the longest segment first, because second's length is compared against
                // first's.
                Segment segment = (Segment) second;
                Integer length = Integer.valueOf(segment.endMs - segment.startMs);
                Segment segment2 = (Segment) first;
                return ErrorUtils.compareValues(length, Integer.valueOf(segment2.endMs - segment2.startMs));
            case 1:
                return ErrorUtils.compareValues(((Segment) first).startMs, ((Segment) second).startMs);
            case 2:
                PrefetchTask task = (PrefetchTask) first;
                PrefetchTask task2 = (PrefetchTask) second;
                // byView is -1, 0 or 1. For example, if the first task has a RecyclerView and the
                // second has none, the result is 0 - 1 = -1, so tasks with a view sort first.
                int byView = (task.recyclerView == null ? 1 : 0) - (task2.recyclerView == null ? 1 : 0);
                if (byView != 0) {
                    if (task.recyclerView != null) {
                        return -1;
                    }
                } else {
                    boolean immediate = task.immediate;
                    if (immediate == task2.immediate) {
                        // When both tasks have the same immediate flag, higher velocity comes
                        // first, then smaller distance.
                        int byVelocity = task2.velocity - task.velocity;
                        if (byVelocity != 0) {
                            return byVelocity;
                        }
                        return task.distance - task2.distance;
                    }
                    // An immediate task sorts before one that is not immediate.
                    if (immediate) {
                        return -1;
                    }
                    return 1;
                }
                return byView;
            case 3:
                RankedItem item = (RankedItem) first;
                return item.rank - ((RankedItem) second).rank;
            case 4:
                return ((android.view.View) first).getTop() - ((android.view.View) second).getTop();
            default:
                // Higher Z comes first. If either value is NaN, both tests fail and the result is
                // 0.
                float depth = ViewCompat.getZ((android.view.View) first);
                float depth2 = ViewCompat.getZ((android.view.View) second);
                if (depth > depth2) {
                    return -1;
                }
                return depth < depth2 ? 1 : 0;
        }
    }
}
