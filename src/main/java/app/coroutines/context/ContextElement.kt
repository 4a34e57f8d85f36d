package app.coroutines.context

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * 协程上下文元素的抽象基类
 *
 * 这个类以 ContinuationInterceptor 为键，提供了：
 * - 键的管理
 * - 元素的获取
 * - 按键移除元素
 */
abstract class ContextElement : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    companion object {
        val key: CoroutineContext.Key<*> = ElementKey(ContinuationInterceptor, ElementCast.instance)
    }
    
    final override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        if (key is ElementKey<*>) {
            if ((this.key === key || key.baseKey === this.key)) {
                val castFunction = key.castFunction
                val element = castFunction(this)
                @Suppress("UNCHECKED_CAST")
                if (element != null) return element as E
            }
        } else if (ContinuationInterceptor === key) {
            @Suppress("UNCHECKED_CAST")
            return this as E
        }
        return null
    }
    
    final override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        if (key is ElementKey<*>) {
            if (this.key === key || key.baseKey === this.key) {
                val element = key.castFunction(this)
                if (element != null) return EmptyCoroutineContext
            }
        } else if (ContinuationInterceptor === key) {
            return EmptyCoroutineContext
        }
        return this
    }
    
    override fun toString(): String {
        val simpleName = this.javaClass.simpleName
        return "${simpleName}@${ObjectAddress.of(this)}"
    }
}
