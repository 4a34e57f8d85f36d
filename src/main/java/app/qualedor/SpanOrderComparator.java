/*
 * Compares objects against a held value. Kind 0 orders spans of the held Spanned by start offset,
 * later starts first, because the second span's start is compared against the first's. Other kinds
 * order the MaterialButtons of the held toggle group by checked state, then pressed state, then
 * position in the group. Each kind expects the held value and the arguments to have the type its
 * casts require.
 */
package app.qualedor;

import android.text.Spanned;

import app.util.ErrorUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class SpanOrderComparator implements Comparator {
    public final int kind;
    public final Object value;

    public SpanOrderComparator(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                Spanned spanned = (Spanned) this.value;
                // getSpanStart returns -1 for a span that is not attached, so such a span sorts
                // after every attached one.
                return ErrorUtils.compareValues(Integer.valueOf(spanned.getSpanStart(second)), Integer.valueOf(spanned.getSpanStart(first)));
            default:
                MaterialButton button = (MaterialButton) first;
                MaterialButton button2 = (MaterialButton) second;
                MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) this.value;
                // Other kinds order buttons unchecked before checked, then unpressed before pressed,
                // then by child index in the group.
                int result = Boolean.valueOf(button.isChecked()).compareTo(Boolean.valueOf(button2.isChecked()));
                if (result == 0) {
                    result = Boolean.valueOf(button.isPressed()).compareTo(Boolean.valueOf(button2.isPressed()));
                    if (result == 0) {
                        // indexOfChild gives -1 for a button outside the group, which puts it
                        // ahead of the group's own buttons.
                        return Integer.valueOf(group.indexOfChild(button)).compareTo(Integer.valueOf(group.indexOfChild(button2)));
                    }
                }
                return result;
        }
    }
}
