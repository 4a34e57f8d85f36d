/*
 * Reacts to item selection in a way chosen by kind. Kind 0 runs a ToastCallback, and kind 1
 * applies the chosen entry value to a DropDownPreference. Kind 2 shows list selection again in a
 * popup window's list view. Any other kind forwards the event to the listener set on the
 * SearchView's query text field. onNothingSelected dispatches to four empty methods, so losing the
 * selection has no effect for any kind.
 */
package app.qualedor;

import androidx.appcompat.widget.SearchView;
import androidx.preference.DropDownPreference;

import app.widget.PopupListView;
import app.widget.PopupListWindow;

public final class SpinnerSelectListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final int kind;

    public final Object target;

    public SpinnerSelectListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void ignoreSelectionFirst(android.widget.AdapterView adapterView) {
    }

    private final void ignoreSelectionSecond(android.widget.AdapterView adapterView) {
    }

    private final void ignoreSelectionThird(android.widget.AdapterView adapterView) {
    }

    private final void ignoreSelectionFourth(android.widget.AdapterView adapterView) {
    }


    @Override
    public final void onItemSelected(android.widget.AdapterView adapterView, android.view.View view, int position, long id) {
        switch (this.kind) {
            case 0:
                ((ToastCallback) this.target).invoke();
                return;
            case 1:
                // A negative position has no entry value, so the array index is guarded.
                if (position >= 0) {
                    DropDownPreference dropDownPreference = (DropDownPreference) this.target;
                    // The position indexes the entry values directly, so the adapter's items must
                    // be in the same order as getEntryValues.
                    String value = dropDownPreference.getEntryValues()[position].toString();
                    // The value is applied only when it differs from the current one and the change
                    // listener accepts it.
                    if (!value.equals(dropDownPreference.getValue()) && dropDownPreference.callChangeListener(value)) {
                        dropDownPreference.setValue(value);
                    }
                }
                return;
            case 2:
                // -1 is AdapterView.INVALID_POSITION, so only a real item makes the selection
                // visible again.
                if (position != -1) {
                    PopupListView listView = ((PopupListWindow) this.target).listView;
                    // listView is checked for null before use, since the window may not hold one.
                    if (listView != null) {
                        listView.setListSelectionHidden(false);
                        return;
                    }
                    return;
                }
                return;

            default:
                // The SearchView's own selection: its OnSuggestionListener is asked first, and only
                // when that leaves the selection does the suggestion's text replace the query.
                android.widget.AutoCompleteTextView query = ((SearchView) this.target).findViewById(androidx.appcompat.R.id.search_src_text);
                // The query field's listener is called without a null check, so that field must
                // already have a selection listener set.
                query.getOnItemSelectedListener().onItemSelected(adapterView, view, position, id);
                return;
        }
    }

    @Override
    public final void onNothingSelected(android.widget.AdapterView adapterView) {
        switch (this.kind) {
            case 0:
                ignoreSelectionFirst(adapterView);
                return;
            case 1:
                ignoreSelectionSecond(adapterView);
                return;
            case 2:
                ignoreSelectionThird(adapterView);
                return;
            default:
                ignoreSelectionFourth(adapterView);
                return;
        }
    }
}
