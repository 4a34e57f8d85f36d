package app.qualedor;

import android.text.Spanned;

import app.util.ErrorUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class SpanOrderComparator implements Comparator {
    public final int kind;
    public final Object value;

    public SpanOrderComparator(int i, Object obj) {
        this.kind = i;
        this.value = obj;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Spanned spanned = (Spanned) this.value;
                // Kind 0 swaps the arguments, so spans sort by descending start position.
                return ErrorUtils.compareValues(Integer.valueOf(spanned.getSpanStart(obj2)), Integer.valueOf(spanned.getSpanStart(obj)));
            default:
                MaterialButton button = (MaterialButton) obj;
                MaterialButton button2 = (MaterialButton) obj2;
                MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.value;
                // Other kinds order buttons unchecked before checked, then unpressed before pressed,
                // then by child index in the group.
                int result = Boolean.valueOf(button.isChecked()).compareTo(Boolean.valueOf(button2.isChecked()));
                if (result == 0) {
                    result = Boolean.valueOf(button.isPressed()).compareTo(Boolean.valueOf(button2.isPressed()));
                    if (result == 0) {
                        return Integer.valueOf(materialButtonToggleGroup.indexOfChild(button)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(button2)));
                    }
                }
                return result;
        }
    }
}
