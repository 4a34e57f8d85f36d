/*
 * Draws a rounded, filled badge holding a bold label, with an optional icon placed to its right,
 * for use beside a TextView. The text size, padding and badge size come from the view's metrics
 * and are computed once at construction, so the intrinsic size never changes afterwards. draw()
 * lays the badge against the left edge of the bounds and centres it vertically, then moves the
 * icon into place only for the moment it is drawn. Alpha and colour filter are shared by the badge
 * paint and the icon.
 */
package app.qualedor

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.widget.TextView
import kotlin.math.ceil

/** 标签徽章：圆角色块内绘制标签文字，右侧可附带图标 */
class LabelBadgeDrawable(
    view: TextView,
    private val label: String,
    private val color: Int,
    private val icon: Drawable?
) : Drawable() {
    private val density = view.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = view.textSize * 0.72f
        typeface = Typeface.create(view.typeface, Typeface.BOLD)
    }
    /**
     * Adds 10dp of padding to the measured text, 5dp on each side, to match the x offset used in
     * draw(); at density 2 a 40px label gives ceil(40 + 20) = 60.
     */
    private val textWidth = ceil(paint.measureText(label) + density * 10f).toInt()
    /**
     * The badge height is 1.55 times the text size, so a 20px text size gives ceil(31.0) = 31.
     */
    private val textHeight = ceil(paint.textSize * 1.55f).toInt()
    private val iconWidth = maxOf(0, icon?.intrinsicWidth ?: 0)
    private val iconHeight = maxOf(0, icon?.intrinsicHeight ?: 0)
    private val iconPadding = if (icon != null) (density * 4f).toInt() else 0
    private var badgeAlpha = 255

    override fun draw(canvas: Canvas) {
        val left = bounds.left.toFloat()
        val rect = RectF(left, bounds.exactCenterY() - textHeight / 2f, left + textWidth, bounds.exactCenterY() + textHeight / 2f)
        paint.style = Paint.Style.FILL
        paint.color = color
        // Setting color also resets the paint alpha to the colour's own alpha, so the stored badge
        // alpha is applied on top of it; 128 on an opaque colour gives 128.
        paint.alpha = paint.alpha * badgeAlpha / 255
        canvas.drawRoundRect(rect, density * 4f, density * 4f, paint)
        paint.color = CategoryColors.contrastingTextColor(color)
        paint.alpha = paint.alpha * badgeAlpha / 255
        val metrics = paint.fontMetrics
        // Ascent is negative and descent positive, so subtracting their mean centres the glyph
        // box; ascent -18 and descent 5 put the baseline 6.5px below the centre.
        val baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(label, left + density * 5f, baseline, paint)
        icon?.let { drawable ->
            val oldBounds = Rect(drawable.bounds)
            val iconTop = bounds.centerY() - iconHeight / 2
            val iconLeft = bounds.left + textWidth + iconPadding
            drawable.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight)
            drawable.draw(canvas)
            // Restores the icon's bounds so this badge leaves no lasting change on a drawable that
            // may be used elsewhere.
            drawable.bounds = oldBounds
        }
    }

    override fun getIntrinsicWidth(): Int = textWidth + iconPadding + iconWidth
    override fun getIntrinsicHeight(): Int = maxOf(textHeight, iconHeight)
    override fun setAlpha(alpha: Int) {
        badgeAlpha = alpha
        icon?.alpha = alpha
        invalidateSelf()
    }
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        icon?.colorFilter = colorFilter
        invalidateSelf()
    }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
