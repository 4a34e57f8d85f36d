/*
 * Switches a ColorPickerView to one fixed Category mode when the bound button becomes checked.
 * Unchecking does nothing, so in a group only the newly checked button changes the mode.
 */
package app.qualedor;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {

    public final Category mode;

    public final ColorPickerView picker;

    public CheckedChangeListener(ColorPickerView picker, Category mode) {
        this.picker = picker;
        this.mode = mode;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            this.picker.setMode(this.mode);
        }
    }
}
