/*
 * Styles the colour dialog with its theme once it is shown, then takes over the positive button by
 * attaching a ConfirmClickListener with mode 0.
 */
package app.qualedor

import android.app.AlertDialog
import android.content.DialogInterface

/**
 * 分类颜色对话框显示后套用主题，并接管"确定"按钮。
 */
class AlertDialogShowListener(
    private val dialog: AlertDialog,
    private val config: ColorDialogTheme,
    private val preview: ColorPaletteView,
    private val content: ColorPickerView
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        val alert = this.dialog
        DialogUtils.styleDialog(alert, config)
        // Setting the click listener on the button directly replaces the builder's auto-dismiss
        // handling, and getButton only returns the button after show.
        alert.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(ConfirmClickListener(preview, content, alert, 0))
    }

}
