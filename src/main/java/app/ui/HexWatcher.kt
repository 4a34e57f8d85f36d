package app.ui

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import app.qualedor.CategoryColors
import app.qualedor.ColorPaletteView

/** Applies a typed HEX colour to the colour dialog's hsv, board and preview; text the dialog writes itself is skipped. */
class HexWatcher(private val palette: ColorPaletteView, val kind: Int) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        if (palette.updatingText) return
        val hex = CategoryColors.normalizeHex(s?.toString())
        palette.hexInput.error = if (hex == null) "HEX 颜色应为 6 位，例如 #00D400" else null
        if (hex == null) return
        Color.colorToHSV(Color.parseColor(hex), palette.hsv)
        palette.board.setHue(palette.hsv[0])
        palette.updatePreview(false)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
