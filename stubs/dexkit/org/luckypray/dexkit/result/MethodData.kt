// Stand-in for DexKit's MethodData: one method found in the host's classes, with the strings it loads and the methods it calls.
package org.luckypray.dexkit.result

import java.lang.reflect.Method

class MethodData(
    val className: String,
    val methodName: String,
    private val jvmDescriptor: String,
    val usingStrings: List<String> = emptyList(),
    private val invokeKeys: List<String> = emptyList(),
    private val index: Map<String, MethodData> = emptyMap(),
) {
    val descriptor: String get() = "L${className.replace('.', '/')};->$methodName$jvmDescriptor"
    val paramTypeNames: List<String> get() = typeDescriptors(jvmDescriptor.substring(1, jvmDescriptor.indexOf(')'))).map(::typeName)
    val returnTypeName: String get() = typeName(jvmDescriptor.substringAfter(')'))

    // Methods called from this one; those outside the scanned classes come without strings or calls of their own.
    val invokes: List<MethodData> get() = invokeKeys.map { key ->
        index[key] ?: MethodData(key.substringBefore("->").removePrefix("L").removeSuffix(";").replace('/', '.'),
            key.substringAfter("->").substringBefore('('), "(" + key.substringAfter('('))
    }

    fun getMethodInstance(classLoader: ClassLoader): Method {
        val params = typeDescriptors(jvmDescriptor.substring(1, jvmDescriptor.indexOf(')'))).map { classOf(it, classLoader) }
        return Class.forName(className, false, classLoader).getDeclaredMethod(methodName, *params.toTypedArray())
    }

    override fun toString() = descriptor

    companion object {
        private val PRIMITIVES = mapOf(
            'B' to "byte", 'C' to "char", 'D' to "double", 'F' to "float", 'I' to "int", 'J' to "long",
            'S' to "short", 'Z' to "boolean", 'V' to "void",
        )
        private val PRIMITIVE_CLASSES = mapOf<Char, Class<*>>(
            'B' to java.lang.Byte.TYPE, 'C' to Character.TYPE, 'D' to java.lang.Double.TYPE, 'F' to java.lang.Float.TYPE,
            'I' to Integer.TYPE, 'J' to java.lang.Long.TYPE, 'S' to java.lang.Short.TYPE, 'Z' to java.lang.Boolean.TYPE,
        )

        fun typeDescriptors(params: String): List<String> {
            val out = ArrayList<String>()
            var i = 0
            while (i < params.length) {
                var end = i
                while (params[end] == '[') end++
                end = if (params[end] == 'L') params.indexOf(';', end) + 1 else end + 1
                out += params.substring(i, end)
                i = end
            }
            return out
        }

        fun typeName(desc: String): String = when {
            desc.startsWith("[") -> typeName(desc.substring(1)) + "[]"
            desc.startsWith("L") -> desc.substring(1, desc.length - 1).replace('/', '.')
            else -> PRIMITIVES.getValue(desc[0])
        }

        private fun classOf(desc: String, loader: ClassLoader): Class<*> = when (desc[0]) {
            'L' -> Class.forName(typeName(desc), false, loader)
            '[' -> Class.forName(desc.replace('/', '.'), false, loader)
            else -> PRIMITIVE_CLASSES.getValue(desc[0])
        }
    }
}
