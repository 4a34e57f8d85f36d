package app.qualedor

import java.util.concurrent.atomic.AtomicBoolean

/** Runs before the first DexKit scan: loads DexKit's native library once. */
class XposedInitTask : () -> Unit {
    private val loaded = AtomicBoolean(false)

    override fun invoke() {
        if (!loaded.compareAndSet(false, true)) return
        runCatching { System.loadLibrary("dexkit") }
            .onFailure { Logger.log("DexKit native library not loaded: ${it.message}") }
    }
}
