package app.qualedor

import android.app.AlertDialog
import android.content.DialogInterface

// kinds 0 and 1 hand the shown dialog to a StatsPanel, kind 2 styles it with a theme
class DialogStyleListener : DialogInterface.OnShowListener {
    val kind: Int
    val target: Any
    val dialog: AlertDialog

    /**
     * Only pass kind 0 or 1 here, because any other kind casts the target to ColorDialogTheme.
     */
    constructor(settingsDialog: StatsPanel, dialog: AlertDialog, kind: Int) {
        this.kind = kind
        this.target = settingsDialog
        this.dialog = dialog
    }

    constructor(dialog: AlertDialog, theme: ColorDialogTheme) {
        this.kind = 2
        this.dialog = dialog
        this.target = theme
    }

    /**
     * The di argument is ignored; the dialog stored at construction is always used.
     */
    override fun onShow(di: DialogInterface?) {
        when (kind) {
            0 -> (target as StatsPanel).onDialogShown(dialog)
            // Kind 1 runs the same call as kind 0.
            1 -> (target as StatsPanel).onDialogShown(dialog)
            else -> DialogUtils.styleDialog(dialog, target as ColorDialogTheme)
        }
    }
}
