package app.reflect

import java.lang.reflect.Field
import java.lang.reflect.Method

/** Reads values off host objects by member name; any failure reads as null. */
object ReflectUtils {
    private fun findMethod(type: Class<*>, name: String): Method? {
        var current: Class<*>? = type
        while (current != null) {
            current.declaredMethods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }?.let { return it }
            current = current.superclass
        }
        return type.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
    }

    private fun findField(type: Class<*>, name: String): Field? {
        var current: Class<*>? = type
        while (current != null) {
            runCatching { current.getDeclaredField(name) }.getOrNull()?.let { return it }
            current = current.superclass
        }
        return null
    }

    @JvmStatic
    fun invokeObject(target: Any?, name: String): Any? {
        if (target == null) return null
        return runCatching {
            findMethod(target.javaClass, name)?.apply { isAccessible = true }?.invoke(target)
        }.getOrNull()
    }

    @JvmStatic
    fun invokeLong(target: Any?, name: String): Long? = (invokeObject(target, name) as? Number)?.toLong()

    @JvmStatic
    fun invokeString(target: Any?, name: String): String? = invokeObject(target, name) as? String

    @JvmStatic
    fun readLongField(target: Any, name: String): Long? = runCatching {
        findField(target.javaClass, name)?.apply { isAccessible = true }?.get(target) as? Number
    }.getOrNull()?.toLong()
}
