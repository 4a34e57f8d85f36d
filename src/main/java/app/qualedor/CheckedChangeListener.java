package app.qualedor;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {

    public final Category mode;

    public final ColorPickerView settings;

    public CheckedChangeListener(ColorPickerView colorPickerView, Category category) {
        this.settings = colorPickerView;
        this.mode = category;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Unchecking is ignored, so the mode follows whichever button was checked last.
        if (z) {
            this.settings.setMode(this.mode);
        }
    }
}
