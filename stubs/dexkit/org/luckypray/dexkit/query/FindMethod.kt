// Stand-in for DexKit's FindMethod query: holds the method matcher of one search.
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.matchers.MethodMatcher

class FindMethod {
    val methodMatcher = MethodMatcher()

    fun matcher(init: MethodMatcher.() -> Unit): FindMethod = apply { methodMatcher.init() }
}
