package app.qualedor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;


/**
 * Kind 0 expects an AlertDialog and every other kind the appcompat AlertDialog that a Material dialog builder creates, since the dialog is cast to
 * that type before it is dismissed.
 */
public final class ConfirmClickListener implements View.OnClickListener {

    public final int kind;

    public final Dialog dialog;
    public final SettingsToggle callback;
    public final ColorPickerView target;

    public ConfirmClickListener(SettingsToggle colorPaletteView, ColorPickerView colorPickerView, Dialog dialog, int i) {
        this.kind = i;
        this.callback = colorPaletteView;
        this.target = colorPickerView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Dialog dialog = this.dialog;
                String selectedHex = this.callback.getSelectedHex();
                // With no color selected, the click does nothing and the dialog stays open.
                if (selectedHex != null) {
                    this.target.updateColor(selectedHex);
                    ((AlertDialog) dialog).dismiss();
                    break;
                }
                break;
            default:
                Dialog dialog2 = this.dialog;
                String selectedHex2 = this.callback.getSelectedHex();
                if (selectedHex2 != null) {
                    this.target.updateColor(selectedHex2);
                    ((androidx.appcompat.app.AlertDialog) dialog2).dismiss();
                    break;
                }
                break;
        }
    }
}
