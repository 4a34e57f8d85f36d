package app.ui.handler

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/** Runs coroutines on [handler]'s thread; with [invokeImmediately] it skips the post when already there. */
class ChoreographerDispatcher(private val handler: Handler, private val invokeImmediately: Boolean) : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (!handler.post(block)) throw IllegalStateException("The task was rejected, the handler underlying the dispatcher '$this' was closed")
    }
}
