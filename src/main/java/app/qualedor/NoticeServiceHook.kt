package app.qualedor

import de.robv.android.xposed.XC_MethodHook

/**
 * kind picks the capture. 0 captures the hooked instance after the call, and 1 captures the
 * return value. 2 captures the instance before the call, and other values keep default behaviour.
 */
class NoticeServiceHook : XC_MethodHook {
    constructor(controller: NoticeController, kind: Int) {
        this.kind = kind
        this.controller = controller
    }

    public override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
        when (kind) {
            0 -> NoticeController.captureService(controller, param.thisObject)
            1 -> NoticeController.captureService(controller, param.result)
            else -> super.afterHookedMethod(param)
        }
    }

    /**
     * Only value 2 acts before the call. Values 0 and 1 act only afterwards.
     */
    public override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
        when (kind) {
            2 -> NoticeController.captureService(controller, param.thisObject)
            else -> super.beforeHookedMethod(param)
        }
    }

    val controller: NoticeController
    val kind: Int
}
