/*
 * Renders a short label as an inline badge inside TextView text. The constructor derives a bold
 * paint from the host's text size and typeface and fixes the badge dimensions once. getSize
 * reserves that width in the line, and draw fills a rounded rectangle centred between top and
 * bottom and writes the label over it.
 */
package app.qualedor

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.style.ReplacementSpan
import android.widget.TextView
import kotlin.math.ceil

/**
 * 在文字中画一个小徽章：彩色圆角底 + 对比色文字。
 *
 * 用 [ReplacementSpan] 在 TextView 内容里占一块矩形，宽度在构造时算好。
 */
class LabelSpan(host: TextView, val label: String, val color: Int) : ReplacementSpan() {
        val density = host.resources.displayMetrics.density

        // 宿主文字字号的 72%，粗体。
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = host.textSize * 0.72f
            typeface = Typeface.create(host.typeface, Typeface.BOLD)
        }

        // getSize 和 draw 共用构造时算好的宽高。
        val textWidth = ceil(paint.measureText(label) + density * 5 * 2).toInt()
        val textHeight = ceil(paint.textSize * 1.55f).toInt()
        /**
         * Adds a 4 dp gap after the badge, reserved by getSize but left unpainted.
         */
        val totalWidth = textWidth + (density * 4).toInt()

        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            totalWidth

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
        ) {
            val cy = (top + bottom) / 2f
            val left = x
            val h = textHeight.toFloat()

            // The paint argument is ignored; the span's own paint is reused, and its style and
            // colour are reset on each draw.
            val p = this.paint
            p.style = Paint.Style.FILL
            p.color = color
            canvas.drawRoundRect(left, cy - h / 2, left + textWidth, cy + h / 2, density * 4, density * 4, p)

            p.color = CategoryColors.contrastingTextColor(color)
            val m = p.fontMetrics
            // Shifting by the midpoint of ascent and descent centres the glyphs vertically on cy.
            val baseline = cy - (m.ascent + m.descent) / 2f
            canvas.drawText(label, left + density * 5, baseline, p)
        }
    }
