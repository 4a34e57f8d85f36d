package app.ui2

import android.view.View
import java.util.WeakHashMap

/** Per-view data kept without holding the views alive. */
object ViewTags {
    @JvmField
    val viewMap = WeakHashMap<View, Any?>()
}
