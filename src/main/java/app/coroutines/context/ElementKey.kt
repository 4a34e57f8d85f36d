package app.coroutines.context

import kotlin.coroutines.CoroutineContext

/**
 * 协程上下文元素的键实现
 *
 * 这个类用于处理协程上下文中的元素键，提供了类型安全的键访问机制。
 * 它支持：
 * - 基础键的继承
 * - 类型转换
 */
class ElementKey<E : CoroutineContext.Element>(
    baseKey: CoroutineContext.Key<*>,
    val castFunction: Function1<CoroutineContext.Element, E?>
) : CoroutineContext.Key<E> {
    
    val baseKey: CoroutineContext.Key<*> =
        if (baseKey is ElementKey<*>) baseKey.baseKey else baseKey
}
