package app.util

import app.qualedor.CategoryKeys
import java.lang.reflect.Method

/** A category's label; an unknown id is shown as it is. */
fun categoryLabel(id: String): String = CategoryKeys.label(id) ?: id

fun invokeMethod(target: Any?, method: Method, arg: Any?): Any? {
    method.isAccessible = true
    return method.invoke(target, arg)
}
