package app.qualedor

import android.graphics.drawable.Drawable

/**
 * Saved state of a video title view: its original drawables, drawable padding
 * and text, plus the label shown for [video].
 */
data class TitleState(
    val originalDrawables: Array<Drawable?>,
    val originalDrawablePadding: Int,
    val drawable: LabelBadgeDrawable?,
    val originalText: CharSequence?,
    val inlineSpan: LabelSpan?,
    val video: VideoKey,
    val label: String,
    val color: Int
)
