package com.calrador.bilisponsorskip

import androidx.preference.PreferenceManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.qualedor.CategoryColors
import app.qualedor.CategoryKeys
import app.qualedor.Logger
import app.qualedor.SettingsSnapshot
import app.segments.SkipSegmentClient
import java.io.File

class SettingsSyncReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "com.calrador.bilisponsorskip.REQUEST_MODULE_SETTINGS" -> {
                val targetPackage = intent.getStringExtra("target_package")
                    ?.takeIf { it in CategoryKeys.targetPackages }
                    ?: return
                SettingsActivity.recordLocalStats(context, intent)
                val loadedModulePath = intent.getStringExtra("loaded_module_path")
                val currentModulePath = context.applicationInfo.sourceDir
                // 比较目标进程加载的模块文件与本应用的安装包是否为同一文件
                val standaloneScopeActive = !loadedModulePath.isNullOrBlank() &&
                    !currentModulePath.isNullOrBlank() &&
                    runCatching {
                        File(loadedModulePath).canonicalFile == File(currentModulePath).canonicalFile
                    }.getOrDefault(false)
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val categoryColors = CategoryKeys.categories.mapNotNull { key ->
                    CategoryColors.normalizeHex(preferences.getString(CategoryKeys.colorKey(key), ""))?.let { key to it }
                }.toMap()
                val snapshot = SettingsSnapshot(
                    enabled = preferences.getBoolean("enabled", true),
                    notifyFound = preferences.getBoolean("notify_found", true),
                    notifySkipped = preferences.getBoolean("notify_skipped", true),
                    notifyFetchFailure = preferences.getBoolean("notify_fetch_failure", false),
                    showTitleLabel = preferences.getBoolean("show_title_label", true),
                    showProgressMarkers = preferences.getBoolean("show_progress_markers", true),
                    skipOnSeek = preferences.getBoolean("skip_on_seek", true),
                    minSegmentDurationMs = preferences.getString("min_duration", "0")
                        ?.toIntOrNull()
                        ?.coerceAtLeast(0)
                        ?: 0,
                    showSubmissionButton = preferences.getBoolean("show_submission_button", false),
                    submitterUsername = preferences.getString("username", "").orEmpty().trim(),
                    submitterUserId = preferences.getString("user_id", "").orEmpty().trim(),
                    categories = CategoryKeys.categories.associateWith { key ->
                        val category = CategoryKeys.defaultMode(key)
                        SkipSegmentClient.parseMode(
                            preferences.getString(CategoryKeys.modeKey(key), category.key),
                            category,
                        )
                    },
                    categoryColors = categoryColors,
                )
                context.sendBroadcast(
                    Intent("com.calrador.bilisponsorskip.UPDATE_SETTINGS")
                        .setPackage(targetPackage)
                        .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .putExtra("settings_source_package", context.packageName)
                        .putExtra("standalone_scope_active", standaloneScopeActive)
                        .putExtra("settings", CategoryKeys.toBundle(snapshot)),
                )
                Logger.info("module settings sent to $targetPackage on process startup; standaloneScopeActive=$standaloneScopeActive")
            }
            "com.calrador.bilisponsorskip.UPDATE_MODULE_SETTINGS" -> {
                val settings = intent.getBundleExtra("settings") ?: return
                val preferences = PreferenceManager.getDefaultSharedPreferences(context).edit()
                CategoryKeys.booleanKeys.forEach { key ->
                    if (settings.containsKey(key)) preferences.putBoolean(key, settings.getBoolean(key))
                }
                (
                    listOf("min_duration", "user_id", "username") +
                        CategoryKeys.categories.map(CategoryKeys::modeKey) +
                        CategoryKeys.categories.map(CategoryKeys::colorKey)
                    ).forEach { key ->
                    if (settings.containsKey(key)) preferences.putString(key, settings.getString(key))
                }
                if (!preferences.commit()) {
                    Logger.warn("failed to persist settings received from embedded Bili page", null)
                    return
                }
                CategoryKeys.targetPackages.forEach { targetPackage ->
                    context.sendBroadcast(
                        Intent("com.calrador.bilisponsorskip.UPDATE_SETTINGS")
                            .setPackage(targetPackage)
                            .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                            .putExtra("settings_source_package", context.packageName)
                            .putExtra("settings", settings),
                    )
                }
                Logger.info("embedded Bili settings synchronized to the module and target clients")
            }
        }
    }
}
