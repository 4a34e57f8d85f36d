package app.qualedor

import android.app.Application
import com.calrador.bilisponsorskip.XposedInit
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.util.concurrent.atomic.AtomicBoolean

class ApplicationHook(
    val beforeDone: AtomicBoolean,
    val initializer: XposedInit,
    val loadParam: XC_LoadPackage.LoadPackageParam,
    val callbacks: ActivityTracker,
    val afterDone: AtomicBoolean,
) : XC_MethodHook() {
    public override fun beforeHookedMethod(param: MethodHookParam) {
        // Each phase runs once at most, even across repeated calls. The two flags are separate, so
        // before and after each run once.
        if (!beforeDone.compareAndSet(false, true)) return
        // args[0] must be the Application; any other type throws ClassCastException.
        val app = param.args[0] as Application
        initializer.initialize(loadParam, app, callbacks)
    }

    public override fun afterHookedMethod(param: MethodHookParam) {
        if (!afterDone.compareAndSet(false, true)) return
        val app = param.args[0] as Application
        // Lifecycle callbacks are registered only after the hooked method returns.
        initializer.registerActivityLifecycleCallbacks(app, callbacks)
    }
}
