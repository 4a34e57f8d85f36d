// Stand-in for DexKit's MethodData: one method found in the host's classes, with the strings it loads and the methods it calls.
package org.luckypray.dexkit.result

import java.lang.constant.ClassDesc
import java.lang.constant.MethodTypeDesc
import java.lang.invoke.MethodType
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
    private val type by lazy { MethodTypeDesc.ofDescriptor(jvmDescriptor) }
    val paramTypeNames: List<String> by lazy { type.parameterList().map(::typeName) }
    val returnTypeName: String by lazy { typeName(type.returnType()) }

    // Methods called from this one; those outside the scanned classes come without strings or calls of their own.
    val invokes: List<MethodData> get() = invokeKeys.map { key ->
        index[key] ?: MethodData(key.substringBefore("->").removePrefix("L").removeSuffix(";").replace('/', '.'),
            key.substringAfter("->").substringBefore('('), "(" + key.substringAfter('('))
    }

    fun getMethodInstance(classLoader: ClassLoader): Method =
        Class.forName(className, false, classLoader)
            .getDeclaredMethod(methodName, *MethodType.fromMethodDescriptorString(jvmDescriptor, classLoader).parameterArray())

    private fun typeName(type: ClassDesc): String = when {
        type.isArray -> typeName(type.componentType()) + "[]"
        type.isPrimitive -> type.displayName()
        else -> type.descriptorString().removeSurrounding("L", ";").replace('/', '.')
    }
}
