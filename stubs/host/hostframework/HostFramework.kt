// Stand-in for the hooking framework's part of starting the host: loads the module named in assets/xposed_init into the host stand-in and replays the host's Application start through the hooks.
package hostframework

import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.content.pm.ApplicationInfo
import app.qualedor.ApplicationHook
import com.calrador.bilisponsorskip.XposedInit
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File

object HostFramework {
    private val hostClassLoader: ClassLoader = HostFramework::class.java.classLoader!!
    private val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)

    @Suppress("UNCHECKED_CAST")
    private fun hooks() = XposedBridge::class.java.getDeclaredField("HOOKS").apply { isAccessible = true }.get(null) as MutableMap<Any, List<*>>

    fun xposedInit(app: Application) = app.assets.open("xposed_init").bufferedReader().readText()

    /** A host build without [hidden], such as one without the known player class, which the module then finds by scanning. */
    private class HidingLoader(parent: ClassLoader, val hidden: String) : ClassLoader(parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> =
            if (name == hidden) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
    }

    /** Puts [settings] into the module app's preferences, loads the module into the host (a build without [hiddenClass] if given), replays the Application start and returns the entry. */
    fun loadModule(app: Application, hiddenClass: String? = null, vararg settings: Pair<String, Any>): XposedInit {
        val modulePrefs = app.getSharedPreferences("com.calrador.bilisponsorskip_preferences", Context.MODE_PRIVATE).edit()
        settings.forEach { (key, value) -> if (value is Boolean) modulePrefs.putBoolean(key, value) else modulePrefs.putString(key, value as String) }
        modulePrefs.commit()
        val lpparam = XC_LoadPackage.LoadPackageParam().apply {
            packageName = "tv.danmaku.bili"
            classLoader = hiddenClass?.let { HidingLoader(hostClassLoader, it) } ?: hostClassLoader
            // The host's "APK": the folder of its compiled classes, which the DexKit stand-in scans.
            appInfo = ApplicationInfo().also { it.packageName = packageName; it.sourceDir = File(hostClassLoader.getResource("Nk1/S.class")!!.toURI()).parentFile.parentFile.path }
        }
        XposedBridge.loadModule(xposedInit(app), hostClassLoader, lpparam)
        // Robolectric made the Application before any module could load; its start is replayed through the hooks.
        val instrumentation = Instrumentation()
        XposedBridge.invoke(onCreate, instrumentation, arrayOf(app)) { instrumentation.callApplicationOnCreate(app); null }
        return hooks()[onCreate]!!.filterIsInstance<ApplicationHook>().single().initializer
    }

    /** Forgets every hook, as a fresh host process would. */
    fun clearHooks() = hooks().clear()
}
