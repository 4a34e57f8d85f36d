package app.coroutines.context

import java.io.Closeable

/**
 * 可关闭的协程上下文元素
 *
 * 这是一个抽象类，继承自 ContextElement 并实现了 Closeable 接口。
 */
abstract class CloseableElement : ContextElement(), Closeable
