package app.qualedor

import android.view.View
import android.view.ViewGroup

/**
 * Where a player button is placed: its [parent], the insertion [index] and an
 * optional [anchor] it is positioned against.
 */
data class ButtonPlacement(
    val parent: ViewGroup,
    val index: Int,
    val regularPlayer: Boolean,
    val anchor: View? = null,
    val positionBeforeAnchor: Boolean = false,
    val spacingBeforeAnchor: Int = 0
)
