/*
 * Acts as the dynamic-proxy handler for a player toast listener tied to one toast. Object methods
 * are answered by identity. onDismiss clears the controller's activeToast if it still holds this
 * toast. Any method taking (int, boolean) clears it the same way and then runs the action. Every
 * other call returns null.
 */
package app.qualedor

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.Arrays

class ToastListenerHandler : InvocationHandler {
    constructor(
        controller: NoticeController,
        toast: Any?,
        dismissAction: NoOpAction,
        action: DialogActionCallback
    ) {
        this.controller = controller
        this.toast = toast
        this.action = action
    }

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        if (method.name == "toString") {
            return "BiliSponsorSkipPlayerToastListener"
        } else if (method.name == "hashCode") {
            return System.identityHashCode(proxy)
        } else if (method.name == "equals") {
            return proxy === (if (args != null && args.size != 0) args[0] else null)
        } else if (method.name == "onDismiss") {
            // compareAndSet leaves a newer toast in place when an older toast's dismissal arrives
            // late.
            this.controller.activeToast.compareAndSet(this.toast, null)
            return null
        } else if (Arrays.equals(
                method.parameterTypes,
                arrayOf<Class<*>>(Integer.TYPE, java.lang.Boolean.TYPE)
            )
        ) {
            // A callback taking (int, boolean) clears this notice and runs its action
            this.controller.activeToast.compareAndSet(this.toast, null)
            // The action runs even when compareAndSet failed because another toast had already
            // replaced this one.
            this.action.invoke()
        }
        return null
    }

    val controller: NoticeController
    val toast: Any?
    val action: DialogActionCallback
}
