/*
 * Xposed after-hook shared by three kinds of player hooks, told apart by mode: 0 for state
 * methods, 1 for constructors, 2 for position getters. Each mode passes the hooked instance to
 * PlayerHooker.updatePollTarget. The meaning of methods and extraMethods swaps between modes, and
 * the secondary constructor builds the mode 2 layout.
 */
package app.qualedor

import de.robv.android.xposed.XC_MethodHook

import java.lang.reflect.Method

// Records the hooked player as poll target; in mode 2 it also forwards the
// position returned by the hooked getter to the controller.
internal class HookCallback(
    private val owner: PlayerHooker,
    private val method: Method,
    private val methods: List<Method>,
    private val extraMethods: Any,
    private val mode: Int,
) : XC_MethodHook() {
    /**
     * Swaps the arguments: extraMethod is the hooked position getter and becomes positionMethod,
     * while methods holds the duration getters.
     */
    constructor(owner: PlayerHooker, method: Method, extraMethod: Method, methods: List<Method>) :
        this(owner, method, methods, extraMethod, 2)

    override fun afterHookedMethod(param: MethodHookParam) {
        when (mode) {
            0 -> PlayerHooker.updatePollTarget(
                owner,
                param.thisObject,
                method,
                methods.first(),
                (extraMethods as List<Method>).firstOrNull(),
            )
            1 -> PlayerHooker.updatePollTarget(
                owner,
                param.thisObject,
                method,
                methods.first(),
                (extraMethods as List<Method>).firstOrNull(),
            )
            else -> {
                // No update happens when the getter produced no Number, such as a null result.
                val pos = param.result as? Number ?: return
                // Long positions are narrowed with toInt(), so 90000L becomes 90000.
                val ms = pos.toInt()
                PlayerHooker.updatePollTarget(
                    owner,
                    param.thisObject,
                    method,
                    extraMethods as Method,
                    methods.firstOrNull(),
                )
                if (owner.firstPositionReceived.compareAndSet(false, true)) {
                    Logger.log("first player position received: $ms ms")
                }
                owner.controller.updatePosition(ms)
            }
        }
    }
}
