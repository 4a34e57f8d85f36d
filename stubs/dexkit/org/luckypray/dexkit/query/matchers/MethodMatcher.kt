// Stand-in for DexKit's MethodMatcher: the conditions a found method must meet.
package org.luckypray.dexkit.query.matchers

import org.luckypray.dexkit.result.MethodData

class MethodMatcher {
    var name: String? = null
    var declaredClass: String? = null
    var returnType: String? = null
    var paramTypes: List<String>? = null
    private var paramCount: IntRange? = null
    private val strings = ArrayList<String>()

    fun name(name: String) = apply { this.name = name }

    fun returnType(typeName: String) = apply { returnType = typeName }

    fun paramCount(min: Int, max: Int) = apply { paramCount = min..max }

    fun paramTypes(vararg types: Class<*>) = apply { paramTypes = types.map { it.typeName } }

    // Each string must be contained in one of the strings the method loads.
    fun usingStrings(vararg strings: String) = apply { this.strings += strings }

    fun matches(data: MethodData): Boolean =
        (name == null || data.methodName == name) &&
            (declaredClass == null || data.className == declaredClass) &&
            (returnType == null || data.returnTypeName == returnType) &&
            (paramTypes == null || data.paramTypeNames == paramTypes) &&
            (paramCount?.contains(data.paramTypeNames.size) ?: true) &&
            strings.all { wanted -> data.usingStrings.any { it.contains(wanted) } }
}
