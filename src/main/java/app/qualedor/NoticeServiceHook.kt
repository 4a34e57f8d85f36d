package app.qualedor

import de.robv.android.xposed.XC_MethodHook

/**
 * store picks the capture. 0 captures the hooked instance after the call, and 1 captures the
 * return value. 2 captures the instance before the call, and other values keep default behaviour.
 */
class HookCallback2 : XC_MethodHook {
    constructor(controller: NoticeController, kind: Int) {
        this.store = kind
        this.kind = controller
    }

    public override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        when (store) {
            0 -> NoticeController.captureService(kind, param.thisObject)
            1 -> NoticeController.captureService(kind, param.result)
            else -> super.afterHookedMethod(param)
        }
    }

    /**
     * Only value 2 acts before the call. Values 0 and 1 act only afterwards.
     */
    public override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
        when (store) {
            2 -> NoticeController.captureService(kind, param.thisObject)
            else -> super.beforeHookedMethod(param)
        }
    }

    val kind: NoticeController
    val store: Int
}
