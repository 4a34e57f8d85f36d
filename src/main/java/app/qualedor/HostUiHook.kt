/*
 * Routes one Xposed hook callback by kind: kind 0 treats target as a SettingsInjector and injects
 * into the hooked object after the call, while any other kind treats target as a BiliLabel and
 * prepares it after the call until it reports ready.
 */
package app.qualedor

import android.widget.TextView
import de.robv.android.xposed.XC_MethodHook
import settings.SettingsInjector

/**
 * 按 kind 分派的 XC_MethodHook 回调。
 * kind 0：after 时注入 Bili 设置入口；其余 kind：after 时若未就绪则调 prepare。
 * kind 1 另在 before 时替换目标 TextView 的文字参数。
 */
class HostUiHook(val kind: Int, val target: Any) : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
        if (kind == 1) {
            val target = target as BiliLabel
            // Acts only while the label is not ready, with at least two arguments and a view the
            // label accepts; a non-CharSequence first argument is left unchanged.
            if (!target.isReady && param.args.size >= 2) {
                val view = param.thisObject as? TextView
                if (view != null && target.isTarget(view)) {
                    (param.args[0] as? CharSequence)?.let { param.args[0] = target.transform(it) }
                }
            }
            // Kind 1 returns here and skips the superclass before hook.
            return
        }
        super.beforeHookedMethod(param)
    }

    override fun afterHookedMethod(param: MethodHookParam) {
        when (kind) {
            0 -> (target as SettingsInjector).run {
                // Injection errors are caught and logged instead of propagating out of the
                // callback.
                runCatching { inject(param.thisObject) }
                    .onFailure { Logger.error("failed to inject Bili settings entry", it) }
            }
            else -> (target as BiliLabel).apply { if (!isReady) prepare() }
        }
    }
}
