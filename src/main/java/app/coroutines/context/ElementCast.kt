package app.coroutines.context

import kotlin.coroutines.CoroutineContext

/**
 * 将上下文元素转换为 ContextElement，类型不符时返回 null
 */
class ElementCast : Function1<CoroutineContext.Element, ContextElement?> {
    override fun invoke(element: CoroutineContext.Element): ContextElement? {
        return element as? ContextElement
    }
    
    companion object {
        val instance = ElementCast()
    }
}
