package app.qualedor

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.util.categoryLabel
import app.controls.SliderControl
import app.ui.HexWatcher
import app.views.SavedViews
import app.widget.HueSliderView
import java.util.Locale

class ColorPaletteView(
    context: Context,
    category: String,
    starting: String?,
    val theme: ColorDialogTheme,
    prebuilt: SavedViews?,
    multi: MultiFunction?,
) : LinearLayout(context) {
    /**
     * Holds hue, saturation and value. The board and slider callbacks change it in place, and
     * updatePreview reads it.
     */
    val hsv = FloatArray(3)

    // true while updatePreview writes the hex field
    var updatingText = false
    val hexInput: EditText
    val preview: TextView = TextView(context)
    val previewBar: View = View(context)
    val board: HsvPickerView
    val slider: SliderControl

    init {
        // Seed hsv from the starting category color before the board is built, because the board
        // is given this same array.
        Color.colorToHSV(CategoryColors.categoryColor(category, starting, false), hsv)
        hexInput = (prebuilt?.hexField as EditText?) ?: EditText(context).apply {
            hint = "HEX 颜色，例如 #00D400"
            setTextColor(theme.text)
            setHintTextColor(theme.secondary)
            backgroundTintList = ColorStateList.valueOf(theme.accent)
        }
        // The board shares hsv, so each drag already holds the new saturation and value when the
        // preview and hex field are refreshed.
        board = HsvPickerView(
            context = context,
            hsv = hsv,
            onColorChanged = {
                updatePreview(true)
            },
        )
        orientation = VERTICAL
        setPadding(
            DialogUtils.dpToPx(context, 20),
            DialogUtils.dpToPx(context, 8),
            DialogUtils.dpToPx(context, 20),
            DialogUtils.dpToPx(context, 8),
        )

        preview.text = "${categoryLabel(category)} · 颜色预览"
        preview.textSize = 15f
        preview.gravity = Gravity.CENTER
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, DialogUtils.dpToPx(context, 44)))

        addView(
            previewBar,
            LayoutParams(LayoutParams.MATCH_PARENT, DialogUtils.dpToPx(context, 6)).apply {
                topMargin = DialogUtils.dpToPx(context, 10)
            },
        )

        addView(TextView(context).apply {
            text = "色相"
            setTextColor(theme.secondary)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = DialogUtils.dpToPx(context, 12)
        })
        // Both branches write the hue into hsv[0], push it to the board, then refresh. Only the
        // constructor's second argument differs.
        slider = if (multi != null) {
            SliderControl(context, hsv[0]) { hue ->
                hsv[0] = hue
                board.setHue(hue)
                updatePreview(true)
            }
        } else {
            SliderControl(context, this) { hue ->
                hsv[0] = hue
                board.setHue(hue)
                updatePreview(true)
            }
        }
        // Kind 3 means the control's view is a SeekBar; any other kind casts to HueSliderView and
        // throws if it is not one.
        val sliderView: View = when (slider.kind) {
            3 -> slider.text as SeekBar
            else -> slider.text as HueSliderView
        }
        addView(
            sliderView,
            LayoutParams(LayoutParams.MATCH_PARENT, DialogUtils.dpToPx(context, 48)),
        )
        addView(board, LayoutParams(LayoutParams.MATCH_PARENT, DialogUtils.dpToPx(context, 160)))

        addView(TextView(context).apply {
            text = "拖动色板调整饱和度与明度，或输入 HEX 色值。"
            setTextColor(theme.secondary)
            textSize = 12f
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = DialogUtils.dpToPx(context, 6)
        })

        hexInput.isSingleLine = true
        hexInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        // When a prebuilt bar view exists it is added instead of hexInput, but hexInput is still
        // configured and watched.
        addView((prebuilt?.barView as View?) ?: hexInput, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = DialogUtils.dpToPx(context, 10)
        })

        // The watcher is attached before the first updatePreview, so the initial setText runs
        // while updatingText is true.
        hexInput.addTextChangedListener(HexWatcher(this, 1))

        updatePreview(true)
    }

    fun updatePreview(syncText: Boolean) {
        // Masking drops alpha, and %06X keeps leading zeros. For example, hsv (0, 1, 1) gives
        // 0xFFFF0000, which becomes "#FF0000".
        val hex = String.format(Locale.ROOT, "#%06X", Color.HSVToColor(hsv) and 0xFFFFFF)
        val color = CategoryColors.categoryColor("", hex, true)
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.cornerRadius = DialogUtils.dpToPx(context, 8).toFloat()
        preview.background = drawable
        preview.setTextColor(CategoryColors.contrastingTextColor(color))
        // The bar shows the raw picked color; the preview box shows whatever categoryColor returns
        // for it.
        previewBar.setBackgroundColor(Color.parseColor(hex))
        if (syncText) {
            updatingText = true
            hexInput.setText(hex)
            // Clear any earlier error, since the field now holds a generated value.
            hexInput.error = null
            updatingText = false
        }
    }

    /**
     * Reads the field text, not hsv, so typed input that has not yet been applied is still
     * returned.
     */
    val selectedHex: String?
        get() = CategoryColors.normalizeHex(hexInput.text.toString())

}
