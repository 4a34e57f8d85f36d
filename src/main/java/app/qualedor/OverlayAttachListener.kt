package app.qualedor

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Keeps the progress overlay attached to [view] only while [view] is actually
 * on a window.
 */
class OverlayAttachListener(
    private val attached: Ref.BooleanRef,
    private val overlay: SegmentBarDrawable,
    private val view: View
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = attach(attached, overlay, view)

    override fun onViewDetachedFromWindow(v: View) {
        // The flag guards removal, so a detach with no recorded attach leaves the overlay and flag
        // unchanged.
        if (!attached.element) return
        view.overlay.remove(overlay)
        attached.element = false
    }
}
