package app.qualedor

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView

object DialogUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Gives a shown dialog the theme's background, title colour and accent buttons. */
    @JvmStatic
    fun styleDialog(dialog: AlertDialog, theme: ColorDialogTheme) {
        dialog.window?.setBackgroundDrawable(GradientDrawable().apply {
            setColor(theme.background)
            cornerRadius = dpToPx(dialog.context, 16).toFloat()
        })
        val titleId = dialog.context.resources.getIdentifier("alertTitle", "id", "android")
        (dialog.findViewById<View>(titleId) as? TextView)?.setTextColor(theme.text)
        for (which in intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)) {
            dialog.getButton(which)?.setTextColor(theme.accent)
        }
    }
}
