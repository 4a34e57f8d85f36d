package app.qualedor

import android.view.View

/** Where the submission icon goes: next to [anchorView], as [placement] says. */
data class IconAnchor(val anchorView: View?, val placement: ButtonPlacement)
