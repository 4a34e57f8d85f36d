/*
 * Draws segment markers as rounded bars across the host view's content width and centres them
 * vertically in the drawable's bounds. Each Marker's start and end are fractions of the width
 * between the host's left and right padding. Nothing is drawn when the host is not visibly on
 * screen. The bars' alpha follows the combined alpha of the host and its ancestors.
 */
package app.qualedor

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewParent
import app.ui.SettingsListener

class SegmentBarDrawable(val host: View, val style: SettingsListener) : Drawable() {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val density = host.resources.displayMetrics.density
    val tmpRect = Rect()

    /**
     * Read afresh each time draw runs, so assigning a new list changes what the next draw paints.
     */
    var segments: List<Marker> = emptyList()

    override fun draw(canvas: Canvas) {
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return
        }
        val opacity = visibleOpacity(host) ?: return
        val left = host.paddingLeft.toFloat()
        val right = bounds.width().toFloat() - host.paddingRight.toFloat()
        val width = right - left
        if (width <= 0f) {
            return
        }

        // Bar height is 8% of the bounds height, at least 3dp and at most 5dp. For example, at
        // density 2 with bounds 40px tall, 3.2 is below the 6px floor, so 6px is used, which is
        // still under the 10px cap.
        val height = maxOf(3f * density, bounds.height() * 0.08f)
        val maxHeight = 5f * density
        val barHeight = if (height > maxHeight) maxHeight else height
        val exactCenterY = bounds.exactCenterY()
        // 235 is scaled by the on-screen opacity, so 0.5 gives 117. Because paint.alpha is
        // reassigned for every segment, this overrides any value set through setAlpha.
        val localAlpha = (235 * opacity).toInt().coerceAtMost(235)
        val it = segments.iterator()
        while (it.hasNext()) {
            val segment = it.next()
            paint.color = segment.color
            // Alpha is set after the color because setting a Paint's color also replaces its alpha
            // with the color's own alpha.
            paint.alpha = localAlpha
            val start = left + width * segment.start
            // Each bar is at least 2dp wide. The end is clamped to the right edge in the draw
            // call, so this minimum width cannot overflow the content area.
            val end = maxOf(start + 2f * density, left + width * segment.end)
            val radius = barHeight / 2
            canvas.drawRoundRect(
                start,
                exactCenterY - radius,
                if (end > right) right else end,
                exactCenterY + radius,
                radius,
                radius,
                paint
            )
        }
    }

    // Combined alpha of the view and its ancestors, or null when it is not visibly on screen.
    private fun visibleOpacity(view: View): Float? {
        if (!view.isShown || view.width <= 0 || view.height <= 0) {
            return null
        }
        tmpRect.setEmpty()
        if (!view.getGlobalVisibleRect(tmpRect) || tmpRect.isEmpty) {
            return null
        }
        var current: View? = view
        var alpha = 1f
        while (current != null) {
            // Alpha is multiplied through each ancestor in turn. Once the product falls to 0.01 or
            // below, the host is treated as invisible and nothing is drawn.
            alpha *= current.alpha.coerceAtMost(1f)
            if (alpha <= 0.01f) {
                return null
            }
            val parent: ViewParent? = current.parent
            current = if (parent is View) parent else null
        }
        return alpha
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
