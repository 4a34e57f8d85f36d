/*
 * Draws a 250-degree stroked arc sized 24 dp and animates it as its own Runnable. Each run
 * advances the angle 12 degrees, invalidates, and reschedules itself 16 ms later through
 * scheduleSelf, but only while spinning is true. Clearing spinning ends the chain at the next run,
 * and restarting needs both setting spinning and calling run again.
 */
package app.qualedor

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock

/** A minimal spinning arc drawable that redraws itself every 16 ms while [spinning]. */
class SpinnerDrawable(color: Int, density: Float) :
    Drawable(), Runnable {
    /**
     * The size is 24 dp rounded to the nearest pixel; for example, density 2.75 gives 66.5, which
     * becomes 66.
     */
    private val size = (24 * density + 0.5f).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(color)
        style = Paint.Style.STROKE
        strokeWidth = 2.2f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val arcBounds = RectF()
    var spinning = false
    private var angle = 0f
    override fun run() {
        if (!spinning) return
        // At 12 degrees per 16 ms frame, a full turn takes 30 frames, about 480 ms.
        angle = (angle + 12f) % 360f
        invalidateSelf()
        scheduleSelf(this, SystemClock.uptimeMillis() + 16L)
    }
    override fun draw(canvas: Canvas) {
        // Insetting by half the stroke plus one pixel keeps the round caps from being clipped at
        // the bounds.
        val inset = paint.strokeWidth / 2f + 1f
        arcBounds.set(
            bounds.left + inset,
            bounds.top + inset,
            bounds.right - inset,
            bounds.bottom - inset
        )
        canvas.drawArc(arcBounds, angle, 250f, false, paint)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size

}
