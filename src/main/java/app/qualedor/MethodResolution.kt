package app.qualedor

import java.lang.reflect.Method

/** The player methods the hooks use: seek, position getters, duration getters and state changes. */
data class MethodResolution(
    val seekMethod: Method,
    val positionMethods: List<Method>,
    val durationMethods: List<Method>,
    val stateMethods: List<Method>,
)
