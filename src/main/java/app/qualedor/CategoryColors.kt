package app.qualedor

import android.graphics.Color

/** Category colours: the defaults, custom "#RRGGBB" values and the text colour drawn on them. */
object CategoryColors {
    private const val FALLBACK = 0xFF9E9E9E.toInt()

    /** "#RRGGBB" in upper case, from six hex digits with or without '#'; null otherwise. */
    @JvmStatic
    fun normalizeHex(value: String?): String? {
        val digits = value?.trim()?.removePrefix("#") ?: return null
        if (digits.length != 6 || digits.any { Character.digit(it, 16) < 0 }) return null
        return "#" + digits.uppercase()
    }

    /** The name shown for a stored colour, or null when none or an invalid one is stored. */
    @JvmStatic
    fun displayName(value: String?): String? = normalizeHex(value)

    /**
     * The custom colour when valid, else the category's default. For a label the colour is
     * darkened when it is so light that the label would hardly show on a light title.
     */
    @JvmStatic
    fun categoryColor(category: String, custom: String?, forLabel: Boolean): Int {
        val hex = normalizeHex(custom)
        val color = if (hex != null) (0xFF000000L or hex.substring(1).toLong(16)).toInt()
        else CategoryKeys.defaultColor(category) ?: FALLBACK
        if (!forLabel || luminance(color) <= 0.75) return color
        fun dim(channel: Int) = (channel * 0.75).toInt()
        return (0xFF shl 24) or (dim(color shr 16 and 0xFF) shl 16) or (dim(color shr 8 and 0xFF) shl 8) or dim(color and 0xFF)
    }

    /** Black on light colours, white on dark ones. */
    @JvmStatic
    fun contrastingTextColor(color: Int): Int = if (luminance(color) > 0.55) Color.BLACK else Color.WHITE

    private fun luminance(color: Int): Double =
        (0.299 * (color shr 16 and 0xFF) + 0.587 * (color shr 8 and 0xFF) + 0.114 * (color and 0xFF)) / 255.0
}
