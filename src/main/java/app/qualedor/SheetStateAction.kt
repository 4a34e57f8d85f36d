/*
 * Serves two separate roles. As an accessibility command it sets a side sheet's state to arg. As a
 * function it returns a copy of a segment list in which the segment sharing the stored segment's
 * UUID has its votes moved by one.
 */
package app.qualedor

import android.view.View
import androidx.core.view.accessibility.AccessibilityViewCommand

import com.google.android.material.sidesheet.SideSheetBehavior

class SheetStateAction(
    val arg: Int,
    val instance: Any?
) : (VideoKey, List<Segment>) -> List<Segment>, AccessibilityViewCommand {
    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
        val behavior = instance as SideSheetBehavior<*>
        val state = arg
        // States 1 and 2 are dragging and settling, which must not be set from outside the
        // behavior.
        if (state == 1 || state == 2) {
            throw IllegalArgumentException(
                "STATE_${if (state == 1) "DRAGGING" else "SETTLING"} should not be set externally."
            )
        }
        // The behavior settles its child toward the state after any pending layout, or sets it
        // outright when it holds no child.
        behavior.state = state
        return true
    }

    override fun invoke(key: VideoKey, segments: List<Segment>): List<Segment> {
        return segments.map { segment ->
            if (segment.uuid == (instance as Segment).uuid) {
                // An arg of 1 adds a vote and any other value removes one, so a segment with 3
                // votes becomes 4 or 2; other segments are kept as they are.
                Segment(
                    segment.startMs,
                    segment.endMs,
                    segment.uuid,
                    segment.category,
                    segment.votes + if (arg == 1) 1 else -1
                )
            } else {
                segment
            }
        }
    }
}
