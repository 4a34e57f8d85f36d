package app.widget

import android.content.Context
import android.widget.ListView

/** A drop-down list that can hide its selection highlight while the user scrolls by touch. */
class PopupListView(context: Context) : ListView(context) {
    private var selectionHidden = false

    fun setListSelectionHidden(hide: Boolean) {
        selectionHidden = hide
    }

    // A hidden selection draws as in touch mode, so no highlight shows.
    override fun isInTouchMode(): Boolean = selectionHidden || super.isInTouchMode()
}

/** A popup window holding a [PopupListView]; listView is null until the popup is built. */
class PopupListWindow {
    @JvmField var listView: PopupListView? = null
}
