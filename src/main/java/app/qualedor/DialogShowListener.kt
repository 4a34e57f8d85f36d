package app.qualedor

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** The HEX colour dialog: once shown, its confirm button applies the picked colour and keeps the dialog open on an invalid HEX. */
class DialogShowListener(
    private val dialog: AlertDialog?,
    private val picker: ColorPaletteView,
    private val target: ColorPickerView
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        val shown = dialog ?: return
        shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ConfirmClickListener(picker, target, shown, 1))
    }
}
