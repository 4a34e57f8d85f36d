/*
 * Hooks the start of each target app and installs the module there. handleLoadPackage skips other
 * packages and hooks Instrumentation.callApplicationOnCreate with an ApplicationHook that holds
 * this object. initialize is documented to run before the host's Application.onCreate, and
 * registerActivityLifecycleCallbacks after it. initialize builds the settings reader, the
 * SegmentStore, its notice and overlay and the story tracker, listens for settings pushed by the
 * module app, sends that app a request along with local skip totals, and hooks the host's settings
 * screen. It then queues the player hooks on the store's executor. The store and story fields are
 * written there and read later from other threads.
 */
package com.calrador.bilisponsorskip

import android.app.Application
import android.app.Instrumentation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.qualedor.ActivityTracker
import app.qualedor.ApplicationHook
import app.qualedor.CategoryKeys
import app.qualedor.Logger
import app.qualedor.NoticeController
import app.qualedor.OverlayController
import app.qualedor.PlayerHooker
import app.qualedor.PrefsReader
import app.qualedor.SegmentStore
import app.qualedor.ShowTask
import app.qualedor.StoryTracker
import app.qualedor.XposedInitTask
import app.ui.TaskRunnable
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XSharedPreferences
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.util.concurrent.atomic.AtomicBoolean
import settings.SettingsInjector

/** The class the framework loads (assets/xposed_init): in a target app it starts the module with the Application. */
class XposedInit : IXposedHookLoadPackage {
    @Volatile var store: SegmentStore? = null
    @Volatile var story: StoryTracker? = null

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        if (lpparam.packageName !in CategoryKeys.targetPackages) return
        Logger.info("module loaded into ${lpparam.packageName}")
        // The framework calls this Instrumentation step to run Application.onCreate;
        // getDeclaredMethod throws if it is absent.
        val start = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        XposedBridge.hookMethod(start, ApplicationHook(AtomicBoolean(false), this, lpparam, ActivityTracker(), AtomicBoolean(false)))
    }

    /** Before the host's Application.onCreate: settings, the segment store, and the player hooks off the main thread. */
    fun initialize(lpparam: XC_LoadPackage.LoadPackageParam, app: Application, tracker: ActivityTracker) {
        val prefs = PrefsReader(app.getSharedPreferences(HOST_PREFS, Context.MODE_PRIVATE), XSharedPreferences(MODULE_PACKAGE))
        val store = SegmentStore(app, prefs.snapshot())
        val notice = NoticeController(apkPath(lpparam, app), lpparam.classLoader)
        // The notice is attached before the store is published through this.store.
        store.notice = notice
        this.store = store
        OverlayController.install(store, tracker)
        story = StoryTracker(store, lpparam.classLoader)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Intents without a settings bundle are ignored; when storing fails, the snapshot
                // is still reloaded and listeners are still notified.
                val settings = intent.getBundleExtra("settings") ?: return
                if (!prefs.store(settings)) Logger.warn("failed to keep the settings from the module app", null)
                store.settings = prefs.snapshot()
                store.notifyChanged()
                Logger.info("settings received from ${intent.getStringExtra("settings_source_package")}")
            }
        }
        val filter = IntentFilter(UPDATE_SETTINGS)
        // From API 33 the export flag is passed explicitly; the receiver must be exported, because
        // the broadcast comes from the module app's package.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED) else app.registerReceiver(receiver, filter)
        // For a jar URL the path looks like "file:/x/base.apk!/assets/xposed_init", which becomes
        // "/x/base.apk"; a missing resource or another protocol gives null.
        val modulePath = XposedInit::class.java.classLoader?.getResource("assets/xposed_init")
            ?.takeIf { it.protocol == "jar" }?.path?.substringBefore("!/")?.removePrefix("file:")
        // setPackage delivers only to the module app, and the stopped-packages flag reaches it
        // even if it has never been started or was force-stopped.
        val request = Intent(REQUEST_MODULE_SETTINGS)
            .setPackage(MODULE_PACKAGE)
            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            .putExtra("target_package", lpparam.packageName)
            .putExtra("loaded_module_path", modulePath)
        // The local skip totals this process has counted go along for the module app's statistics.
        store.stats.readStats()?.let { stats ->
            request.putExtra("local_stats_source", stats.processKey).putExtra("local_stats_generation", stats.generation)
                .putExtra("local_skip_count", stats.skipCount).putExtra("local_saved_ms", stats.savedMs)
        }
        // The receiver is registered before the request goes out, so any UPDATE_SETTINGS answer
        // that arrives right away is caught.
        app.sendBroadcast(request)
        // The lambda reads store.settings each time it is called, so the entry sees settings
        // received later; a failure is logged and startup goes on.
        runCatching { SettingsInjector.install(lpparam.classLoader, modulePath) { store.settings } }
            .onFailure { Logger.error("host settings entry not hooked", it) }
        // Queued on the store's executor, so the player hooks are installed off the main thread.
        store.executor.execute(ShowTask(this, notice, lpparam, store, app, 3))
    }

    /** After the host's Application.onCreate. */
    fun registerActivityLifecycleCallbacks(app: Application, tracker: ActivityTracker) {
        // The story listener is added before the tracker is registered; it is skipped when
        // initialize never set story.
        story?.let { tracker.listeners += it::onActivity }
        app.registerActivityLifecycleCallbacks(tracker)
    }

    companion object {
        const val MODULE_PACKAGE = "com.calrador.bilisponsorskip"
        const val REQUEST_MODULE_SETTINGS = "com.calrador.bilisponsorskip.REQUEST_MODULE_SETTINGS"
        const val UPDATE_SETTINGS = "com.calrador.bilisponsorskip.UPDATE_SETTINGS"
        const val HOST_PREFS = "bili_sponsor_skip_settings"

        private fun apkPath(lpparam: XC_LoadPackage.LoadPackageParam, app: Application): String =
            lpparam.appInfo?.sourceDir ?: app.applicationInfo.sourceDir

        /** The player, its notice service and the story player; each part that fails is logged and the rest go on. */
        fun installPlayerHooks(
            init: XposedInit,
            notice: NoticeController,
            lpparam: XC_LoadPackage.LoadPackageParam,
            store: SegmentStore,
            app: Application,
        ) {
            // Each hook set is in its own runCatching, so one failure does not stop the next.
            runCatching { PlayerHooker(apkPath(lpparam, app), lpparam.classLoader, store, XposedInitTask()).installHooks() }
                .onFailure { Logger.error("player hooks not installed", it) }
            runCatching { TaskRunnable(0, notice).run() }.onFailure { Logger.error("player notice service not hooked", it) }
            runCatching { init.story?.install() }.onFailure { Logger.error("story hooks not installed", it) }
        }
    }
}
