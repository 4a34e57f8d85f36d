package app.styleable

import com.google.android.material.R

/** Attribute arrays for obtainStyledAttributes, each in the order its reader indexes it. */
object StyleableAttributes {
    /** A calendar item: insets left, right, top, bottom (0-3), fill colour, shape appearance and its overlay, stroke colour, stroke width, text colour (4-9). */
    @JvmField
    val calendarItem = intArrayOf(
        android.R.attr.insetLeft, android.R.attr.insetRight, android.R.attr.insetTop, android.R.attr.insetBottom,
        R.attr.itemFillColor, R.attr.itemShapeAppearance, R.attr.itemShapeAppearanceOverlay,
        R.attr.itemStrokeColor, R.attr.itemStrokeWidth, R.attr.itemTextColor,
    )
}
