package app.qualedor

import android.os.Handler
import android.os.Looper
import de.robv.android.xposed.XposedBridge
import org.luckypray.dexkit.DexKitBridge
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicReference

/**
 * Shows notices with an action through the host player's own notice service: finds the service interface by its
 * show method (one known name pair per [NoticeServicePatch]), captures a service instance through hooks (NoticeServiceHook)
 * and shows a PlayerToast whose listener runs the action.
 */
class NoticeController(val apkPath: String, val classLoader: ClassLoader) {
    val mainHandler = Handler(Looper.getMainLooper())
    val activeToast = AtomicReference<Any?>()
    @Volatile var binding: PlayerNoticeServiceBinding? = null
    @Volatile var service: WeakReference<Any>? = null

    val serviceInterface: Class<*> get() = binding!!.serviceInterface
    val showMethod: Method get() = binding!!.showMethod
    val dismissMethod: Method get() = binding!!.dismissMethod

    /** Finds the notice service and hooks where its instances show up, unless that is done and [force] is off. */
    fun update(force: Boolean) {
        if (binding != null && !force) return
        DexKitBridge.create(apkPath).use { bridge ->
            binding = PATCHES.firstNotNullOfOrNull { patch -> resolve(bridge, patch) } ?: run {
                Logger.log("player notice service not found")
                return
            }
            // Implementations: captured when built and when they show a notice themselves.
            bridge.findMethod(MatcherConfigurator(this, 1)).forEach { data ->
                val method = runCatching { data.getMethodInstance(classLoader) }.getOrNull() ?: return@forEach
                val type = method.declaringClass
                if (type.isInterface || Modifier.isAbstract(method.modifiers) || !serviceInterface.isAssignableFrom(type)) return@forEach
                XposedBridge.hookAllConstructors(type, NoticeServiceHook(this, 0))
                XposedBridge.hookMethod(method, NoticeServiceHook(this, 2))
            }
            // Getters that hand out the service.
            bridge.findMethod(MatcherConfigurator(this, 0)).forEach { data ->
                val method = runCatching { data.getMethodInstance(classLoader) }.getOrNull() ?: return@forEach
                if (!Modifier.isAbstract(method.modifiers)) XposedBridge.hookMethod(method, NoticeServiceHook(this, 1))
            }
        }
        Logger.log("player notice service: ${serviceInterface.name}.${showMethod.name}/${dismissMethod.name}")
    }

    private fun resolve(bridge: DexKitBridge, patch: NoticeServicePatch): PlayerNoticeServiceBinding? {
        val toastClass = runCatching { Class.forName(PLAYER_TOAST, false, classLoader) }.getOrNull() ?: return null
        return bridge.findMethod {
            matcher {
                name = patch.showMethodName
                returnType = "void"
                paramTypes = listOf(PLAYER_TOAST)
            }
        }.firstNotNullOfOrNull { data ->
            val show = runCatching { data.getMethodInstance(classLoader) }.getOrNull() ?: return@firstNotNullOfOrNull null
            val type = show.declaringClass.takeIf { it.isInterface } ?: return@firstNotNullOfOrNull null
            val dismiss = runCatching { type.getMethod(patch.dismissMethodName, toastClass) }.getOrNull()
                ?: return@firstNotNullOfOrNull null
            PlayerNoticeServiceBinding(patch.id, type, show, dismiss)
        }
    }

    /** Shows [message] with a skip action on the main thread; false when no service has been seen yet. */
    fun show(message: String, action: DialogActionCallback): Boolean {
        val current = service?.get() ?: return false
        mainHandler.post(ShowTask(this, message, action, NoOpAction(), current))
        return true
    }

    fun dismiss() {
        val toast = activeToast.getAndSet(null) ?: return
        service?.get()?.let { mainHandler.post(SwitchTask(this, it, toast, 0)) }
    }

    /** A PlayerToast showing [message] with the action text, whose listener runs [action]. */
    fun buildToast(message: String, action: DialogActionCallback, dismissAction: NoOpAction): Any {
        val toastClass = Class.forName(PLAYER_TOAST, false, classLoader)
        val toast = toastClass.getConstructor(String::class.java, String::class.java, java.lang.Long.TYPE)
            .newInstance(message, "跳过", NOTICE_DURATION_MS)
        val setter = toastClass.methods.first { it.name == "setToastListener" && it.parameterTypes.size == 1 }
        val listenerType = setter.parameterTypes[0]
        setter.invoke(
            toast,
            Proxy.newProxyInstance(listenerType.classLoader, arrayOf(listenerType), ToastListenerHandler(this, toast, dismissAction, action)),
        )
        return toast
    }

    companion object {
        const val PLAYER_TOAST = "tv.danmaku.biliplayerv2.widget.toast.PlayerToast"
        const val NOTICE_DURATION_MS = 8000L
        val PATCHES = listOf(NoticeServicePatch("player-toast-service", "showToast", "dismissToast"))

        fun captureService(controller: NoticeController, service: Any?) {
            val type = controller.binding?.serviceInterface ?: return
            if (service != null && type.isInstance(service) && controller.service?.get() !== service) {
                controller.service = WeakReference(service)
                Logger.log("player notice service captured: ${service.javaClass.name}")
            }
        }
    }
}
