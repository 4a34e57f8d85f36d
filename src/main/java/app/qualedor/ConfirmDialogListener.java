package app.qualedor;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function2;

/**
 * On any dialog button, passes the picker's mode and custom color to the callback. Kind 0 requires
 * an ActionHandler and other kinds a ModeSaveCallback. The button index is ignored.
 */
public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Function2 callback;

    public final ColorPickerView settings;

    public ConfirmDialogListener(Function2 function2Reducer, ColorPickerView colorPickerView, int i) {
        this.kind = i;
        this.callback = function2Reducer;
        this.settings = colorPickerView;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ColorPickerView colorPickerView = this.settings;
        switch (this.kind) {
            case 0:
                Function2 callback = this.callback;
                ((ActionHandler) callback).invoke(colorPickerView.getMode(), colorPickerView.getCustomColor());
                break;
            default:
                Function2 callback2 = this.callback;
                ((ModeSaveCallback) callback2).invoke(colorPickerView.getMode(), colorPickerView.getCustomColor());
                break;
        }
    }
}
