package app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

/** A rainbow bar: dragging along it picks a hue of 0..360 and reports it. */
class HueSliderView(context: Context, private var hue: Float, private val onHue: (Float) -> Unit) : View(context) {
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.WHITE
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val colors = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        bar.shader = LinearGradient(0f, 0f, w, 0f, colors, null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, h / 4, w, h * 3 / 4, bar)
        canvas.drawCircle(hue / 360f * w, h / 2, h / 3, thumb)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        parent?.requestDisallowInterceptTouchEvent(true)
        hue = (event.x / width.coerceAtLeast(1)).coerceIn(0f, 1f) * 360f
        invalidate()
        onHue(hue)
        return true
    }
}
