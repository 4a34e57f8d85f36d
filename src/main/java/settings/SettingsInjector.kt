package settings

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.qualedor.DialogUtils
import app.qualedor.HostUiHook
import app.qualedor.SettingsSnapshot
import app.qualedor.StatsPanel
import app.qualedor.findView
import de.robv.android.xposed.XposedBridge

/**
 * Adds the module's entry to the host's settings screen; HostUiHook kind 0 calls [inject] with the screen once it
 * is built. The entry opens [StatsPanel] with the settings the host holds now.
 */
class SettingsInjector(
    private val moduleInfo: StatsPanel.ModuleInfo,
    private val settings: () -> SettingsSnapshot,
) {
    fun inject(screen: Any?) {
        val activity = screen as Activity
        val list = findView(activity.findViewById(android.R.id.content)) {
            it is LinearLayout && it.orientation == LinearLayout.VERTICAL
        } as ViewGroup? ?: return
        val pad = DialogUtils.dpToPx(activity, 16)
        list.addView(TextView(activity).apply {
            text = "哔哩空降助手"
            textSize = 16f
            minHeight = DialogUtils.dpToPx(activity, 48)
            setPadding(pad, pad, pad, pad)
            setOnClickListener { StatsPanel(activity, settings(), StatsPanel.Store(activity), moduleInfo).show() }
        })
    }

    companion object {
        private const val SCREEN = "tv.danmaku.bili.ui.preference.BiliPreferencesActivity"

        /** Hooks the host's settings screen so that [inject] runs once its onCreate has built it. */
        fun install(classLoader: ClassLoader, modulePath: String?, settings: () -> SettingsSnapshot) {
            val onCreate = classLoader.loadClass(SCREEN).getDeclaredMethod("onCreate", Bundle::class.java)
            XposedBridge.hookMethod(onCreate, HostUiHook(0, SettingsInjector(StatsPanel.ModuleInfo(modulePath), settings)))
        }
    }
}
