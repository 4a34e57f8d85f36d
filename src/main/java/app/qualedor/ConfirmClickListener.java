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
    public final ColorPaletteView picker;
    public final ColorPickerView target;

    public ConfirmClickListener(ColorPaletteView picker, ColorPickerView target, Dialog dialog, int kind) {
        this.kind = kind;
        this.picker = picker;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                String selectedHex = this.picker.getSelectedHex();
                // With no color selected, the click does nothing and the dialog stays open.
                if (selectedHex != null) {
                    this.target.updateColor(selectedHex);
                    ((AlertDialog) this.dialog).dismiss();
                    break;
                }
                break;
            default:
                String selectedHex2 = this.picker.getSelectedHex();
                if (selectedHex2 != null) {
                    this.target.updateColor(selectedHex2);
                    ((androidx.appcompat.app.AlertDialog) this.dialog).dismiss();
                    break;
                }
                break;
        }
    }
}
