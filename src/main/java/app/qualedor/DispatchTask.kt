/*
 * Runs one of several small jobs chosen by type, casting instance and arg to whatever that type
 * expects. Type 0 writes the remote stats line, and type 1 searches for an unused user ID on the
 * calling thread before handing the outcome to the UI thread. Type 2 reacts to a changed
 * preference key, and types 3 to 6 deliver network results to submit or vote callbacks. Any other
 * type reports a loaded font. A mismatched type and argument fails with a ClassCastException at
 * run time.
 */
package app.qualedor

import android.content.SharedPreferences
import android.graphics.Typeface
import android.widget.Toast

import app.segments.SkipSegmentClient

import com.calrador.bilisponsorskip.SettingsActivity

class DispatchTask(
    val instance: Any?,
    val arg: Any?,
    val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                val view = (instance as StatsPanel).remoteStatsText
                // Success shows the view count and the saved minutes as formatted by StatsPanel; a
                // failure shows at most the first 80 characters of its message.
                view.text = when (val result = arg as StatsResult) {
                    is Success -> {
                        val stats = result.stats
                        val minutes = StatsPanel.formatMinutes(stats.minutesSaved)
                        "您为大家节省了 ${stats.viewCount} 片段的数据（$minutes 分钟的生命）"
                    }
                    is FailureReason -> "贡献数据暂时无法获取（${result.message.take(80)}）"
                }
            }
            1 -> {
                val dialog = instance as SettingsActivity
                val prefs = arg as SharedPreferences
                var generatedUserId: String? = null
                var lastFailureMessage: String? = null
                // Up to five attempts to find an ID that has no recorded stats yet.
                for (attempt in 1 until 6) {
                    val candidate = IdGenerator.generate()
                    when (val result = SkipSegmentClient.fetchUserStats(candidate)) {
                        is Success -> {
                            val stats = result.stats
                            // A candidate counts as free only when both the view count and the
                            // saved minutes are zero; any recorded activity moves on to a fresh
                            // candidate.
                            if (stats.viewCount == 0L && stats.minutesSaved == 0.0) {
                                generatedUserId = candidate
                                break
                            }
                            Logger.log(
                                "generated user ID was already in use; attempt=" +
                                    "$attempt, views=${stats.viewCount}, minutes=${stats.minutesSaved}"
                            )
                        }
                        is FailureReason -> {
                            lastFailureMessage = result.message
                            // A request failure ends the search at once, without the remaining
                            // attempts, and keeps its message for the toast.
                            break
                        }
                    }
                }
                // The preference write and the toast happen on the UI thread, and the fragment is
                // only touched while it is still added to its activity.
                dialog.runOnUiThread {
                    if (generatedUserId != null) {
                        prefs.edit().putString("user_id", generatedUserId).apply()
                    } else {
                        // After five in-use candidates both values are still null, so the generic
                        // retry message is shown; the user ID row stops saying that it is generating.
                        val retry = "ID 生成失败，请重试"
                        Toast.makeText(dialog, lastFailureMessage ?: retry, Toast.LENGTH_SHORT).show()
                        dialog.settingsFragment()?.takeIf { it.isAdded }?.let {
                            it.userIdPending = retry
                            it.refreshSummaries()
                        }
                    }
                }
            }
            2 -> {
                val key = instance as String?
                val dialog = arg as SettingsActivity
                // The local counters only refresh the local stats display, and keys with the
                // local_stats_source_v2_ prefix are ignored entirely; every other key refreshes
                // the settings.
                if (key == "local_skip_count" || key == "local_saved_ms") {
                    dialog.settingsFragment()?.refreshLocalStats()
                } else if (key != null && key.startsWith("local_stats_source_v2_")) {
                    return
                } else {
                    dialog.refreshSettings()
                    if (key == "user_id") {
                        dialog.settingsFragment()?.refreshUserId()
                    }
                    if (key != null && (key.startsWith("category_color_") || key.startsWith("category_mode_"))) {
                        dialog.settingsFragment()?.let { preferenceDialog ->
                            val prefs = (preferenceDialog.requireActivity() as SettingsActivity).preferences()
                            // A single color or mode change rewrites the summary of every
                            // category, each read back from the preferences with its default mode
                            // when unset.
                            CategoryKeys.categories.forEach { id ->
                                val value = prefs.getString(CategoryKeys.modeKey(id), null)
                                val mode = SkipSegmentClient.parseMode(value, CategoryKeys.defaultMode(id))
                                val color = CategoryColors.displayName(prefs.getString(CategoryKeys.colorKey(id), ""))
                                val preference = preferenceDialog.preferenceManager?.preferenceScreen?.findPreference<androidx.preference.Preference>(CategoryKeys.modeKey(id))
                                preference?.setSummary(
                                    "${ModeLabels.labels[mode.ordinal]} · ${color ?: "默认颜色"}；" +
                                        SettingsActivity.categorySummary(preferenceDialog.requireActivity() as SettingsActivity, id)
                                )
                            }
                        }
                    }
                }
            }
            3 -> {
                val callback = instance as SubmitCallback
                // Types 3 and 5 turn an error message into a failed response with code -1, using
                // an empty message when arg is null; types 4 and 6 pass the response through
                // unchanged.
                callback.invoke(ApiResponse(false, -1, arg as String? ?: ""))
            }
            4 -> {
                val callback = instance as SubmitCallback
                callback.invoke(arg as ApiResponse)
            }
            5 -> {
                val callback = instance as VoteCallback
                callback.invoke(ApiResponse(false, -1, arg as String? ?: ""))
            }
            6 -> {
                val callback = instance as VoteCallback
                callback.invoke(arg as ApiResponse)
            }
            else -> {
                (instance as androidx.core.content.res.ResourcesCompat.FontCallback).onFontRetrieved(arg as Typeface)
            }
        }
    }
}
