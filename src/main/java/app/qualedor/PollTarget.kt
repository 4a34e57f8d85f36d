/*
 * Player held weakly, with its position getter and optional duration getter.
 */
package app.qualedor

import java.lang.ref.WeakReference
import java.lang.reflect.Method

data class PollTarget(
    val player: WeakReference<Any>,
    val positionMethod: Method,
    val durationMethod: Method?,
)
