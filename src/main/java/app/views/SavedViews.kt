package app.views

import android.view.View
import android.widget.EditText

/** A HEX field built by the caller, and the view that holds it in the colour dialog. */
class SavedViews(val barView: View, val hexField: EditText)
