/*
 * Builds a vertical panel for one category: a radio group that picks one Category mode, a button
 * showing the category's color with a round swatch, and a fixed hint line. Checking a radio writes
 * that entry straight into mode, and tapping the button passes the whole view to onClick.
 * updateColor is the only path that changes customColor: it normalizes the hex string, works out
 * the color to show and redraws the button's text and swatch. Init calls it once so the button is
 * filled before the view is shown.
 */
package app.qualedor

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.util.Locale

@SuppressLint("SetTextI18n")
class ColorPickerView(
    context: Context,
    private val category: String,
    mode: Category,
    initialColor: String?,
    val palette: ColorDialogTheme,
    makeRadioButton: (Context) -> Any?,
    makeButton: (Context) -> Any?,
    onClick: (ColorPickerView) -> Any?
) : LinearLayout(context) {

    /**
     * Both the radio listener and outside code can set this, and setting it directly does not
     * change which radio button is checked.
     */
    var mode = mode
        public set
    /**
     * Holds the normalized hex, or null when no custom color is set, in which case the default
     * category color is shown.
     */
    var customColor = CategoryColors.normalizeHex(initialColor)
        private set

    /**
     * The factory must return a Button, or construction fails here with a ClassCastException; the
     * radio factory has the same rule for RadioButton.
     */
    private val colorButton = makeButton.invoke(context) as Button

    init {
        orientation = VERTICAL
        setPadding(DialogUtils.dpToPx(context, 20), DialogUtils.dpToPx(context, 8), DialogUtils.dpToPx(context, 20), DialogUtils.dpToPx(context, 12))

        val radioGroup = RadioGroup(context)
        radioGroup.orientation = VERTICAL
        // One radio button per mode, labelled by position
        Category.entries.forEachIndexed { index, entry ->
            val option = makeRadioButton.invoke(context) as RadioButton
            // Each option needs its own id, because RadioGroup keeps only one checked option at a
            // time by tracking ids.
            option.id = View.generateViewId()
            // The labels are indexed by position, so it must have at least as many entries as
            // Category, in the same order.
            option.text = ModeLabels.labels[index]
            option.setTextColor(palette.text)
            // The first matching state set wins, so checked options get the accent tint and the
            // empty set catches every other state with the secondary color.
            option.buttonTintList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(palette.accent, palette.secondary)
            )
            option.minHeight = DialogUtils.dpToPx(context, 48)
            // Only the entry equal to the starting mode begins checked.
            option.isChecked = mode == entry
            // Unchecked events are ignored, so only the newly checked entry sets mode.
            option.setOnCheckedChangeListener { _, isChecked -> if (isChecked) this.mode = entry }
            radioGroup.addView(option, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        addView(radioGroup)

        colorButton.minHeight = DialogUtils.dpToPx(context, 56)
        colorButton.isAllCaps = false
        colorButton.setPaddingRelative(colorButton.paddingStart, DialogUtils.dpToPx(context, 12), colorButton.paddingEnd, DialogUtils.dpToPx(context, 12))
        addView(colorButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Passes this view so the handler can read mode and customColor and call updateColor.
        colorButton.setOnClickListener { onClick.invoke(this) }

        val hint = TextView(context)
        hint.text = "颜色用于进度条及适用的标题标签，标签会自动调整深浅与文字颜色。"
        hint.setTextColor(palette.secondary)
        hint.textSize = 13f
        hint.setPadding(0, DialogUtils.dpToPx(context, 8), 0, 0)
        addView(hint)

        updateColor(customColor)
    }

    fun updateColor(col: String?) {
        customColor = CategoryColors.normalizeHex(col)
        val color = CategoryColors.categoryColor(category, customColor, false)
        // With no custom color and a computed color of 0xFF00D400, masking with 0xFFFFFF drops the
        // alpha byte and the text becomes "默认 #00D400".
        val colorText = customColor ?: ("默认 " + String.format(Locale.ROOT, "#%06X", color and 16777215))
        val applyText = "片段颜色：$colorText"
        colorButton.text = applyText
        colorButton.setTextColor(palette.text)

        val swatch = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setStroke(DialogUtils.dpToPx(context, 1), palette.secondary)
            // The size is needed because the intrinsic-bounds call below sizes the drawable from
            // its intrinsic width and height.
            setSize(DialogUtils.dpToPx(context, 24), DialogUtils.dpToPx(context, 24))
        }

        colorButton.setCompoundDrawablesRelativeWithIntrinsicBounds(swatch, null, null, null)
        colorButton.compoundDrawablePadding = DialogUtils.dpToPx(context, 12)
    }
}
