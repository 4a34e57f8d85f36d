package app.qualedor

import android.content.SharedPreferences
import android.os.Bundle
import de.robv.android.xposed.XSharedPreferences

/**
 * The settings as the host reads them: [primary] is the host's copy of what the module app last sent
 * (UPDATE_SETTINGS), [secondary] the module app's own preferences; a key missing from the copy is read from those.
 */
class PrefsReader(val primary: SharedPreferences, val secondary: XSharedPreferences) {

    /** Keeps the settings bundle from the module app in the host's copy. */
    fun store(settings: Bundle): Boolean {
        val editor = primary.edit()
        CategoryKeys.booleanKeys.forEach { key ->
            if (settings.containsKey(key)) editor.putBoolean(key, settings.getBoolean(key))
        }
        stringKeys().forEach { key -> if (settings.containsKey(key)) editor.putString(key, settings.getString(key)) }
        return editor.commit()
    }

    fun snapshot(): SettingsSnapshot {
        val copyBool = PrefBoolReader(primary, 2)
        val moduleBool = PrefBoolReader(secondary, 0)
        val bool = { key: String ->
            val fallback = CategoryKeys.defaultOn(key)
            if (copyBool(key)) copyBool(key, fallback) else moduleBool(key, fallback)
        }
        val copyString = PrefStringReader(this, 0)
        val moduleString = PrefStringReader(this, 1)
        val string = { key: String, fallback: String -> copyString(key, moduleString(key, fallback)) }
        return SettingsSnapshot(
            enabled = bool("enabled"),
            notifyFound = bool("notify_found"),
            notifySkipped = bool("notify_skipped"),
            notifyFetchFailure = bool("notify_fetch_failure"),
            showTitleLabel = bool("show_title_label"),
            showProgressMarkers = bool("show_progress_markers"),
            skipOnSeek = bool("skip_on_seek"),
            minSegmentDurationMs = string("min_duration", "0").toIntOrNull()?.coerceAtLeast(0) ?: 0,
            showSubmissionButton = bool("show_submission_button"),
            submitterUsername = string("username", "").trim(),
            submitterUserId = string("user_id", "").trim(),
            categories = CategoryKeys.categories.associateWith { key ->
                Category.parse(string(CategoryKeys.modeKey(key), CategoryKeys.defaultValue(key)), CategoryKeys.defaultValue(key))
            },
            categoryColors = CategoryKeys.categories.mapNotNull { key ->
                CategoryColors.normalizeHex(string(CategoryKeys.colorKey(key), ""))?.let { key to it }
            }.toMap(),
        )
    }

    private fun stringKeys() = listOf("min_duration", "user_id", "username") +
        CategoryKeys.categories.map(CategoryKeys::modeKey) + CategoryKeys.categories.map(CategoryKeys::colorKey)
}
