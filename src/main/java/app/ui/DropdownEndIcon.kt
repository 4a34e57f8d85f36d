package app.ui

import android.widget.AutoCompleteTextView
import android.widget.Checkable

/** Keeps a drop-down field's end icon checked while its popup shows (TaskRunnable kind 1 syncs it). */
class DropdownEndIcon(@JvmField val anchor: AutoCompleteTextView, private val endIcon: Checkable) {
    @JvmField var lastShowing = false

    fun update(checked: Boolean) {
        endIcon.isChecked = checked
    }
}
