/*
 * On a dialog button click, reads the picker's mode and custom colour and passes both to a
 * callback. Kind 0 casts the callback to ActionHandler and any other kind to ModeSaveCallback, so
 * the stored Function2 must match the kind.
 */
package app.qualedor;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Function2 callback;

    public final ColorPickerView picker;

    public ConfirmDialogListener(Function2 callback, ColorPickerView picker, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.picker = picker;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The picker is read at click time, so the values include any edits made while the dialog
        // was open.
        ColorPickerView colorPickerView = this.picker;
        switch (this.kind) {
            case 0:
                ((ActionHandler) this.callback).invoke(colorPickerView.getMode(), colorPickerView.getCustomColor());
                break;
            default:
                ((ModeSaveCallback) this.callback).invoke(colorPickerView.getMode(), colorPickerView.getCustomColor());
                break;
        }
    }
}
