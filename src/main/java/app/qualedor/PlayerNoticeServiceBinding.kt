/*
 * Holds a patch id, a service interface, and that interface's reflected show and dismiss methods.
 */
package app.qualedor

import java.lang.reflect.Method

data class PlayerNoticeServiceBinding(
    val patchId: String,
    val serviceInterface: Class<*>,
    val showMethod: Method,
    val dismissMethod: Method
)
