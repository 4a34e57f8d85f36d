/*
 * Builds the module's settings screen in code and keeps every row in step with the stored
 * preferences. The activity stacks a fixed header over a fragment container and listens for
 * preference changes from onCreate to onDestroy. SettingsFragment creates each section and row,
 * then fills summaries from storage through refreshSummaries, refreshStatus, refreshLocalStats and
 * refreshUserId. It starts daemon threads for a username change, for creating a missing user ID
 * and for the version string. The companion helpers format summaries, and recordLocalStats folds
 * skip totals reported by host processes into this app's preferences.
 */
package com.calrador.bilisponsorskip

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import app.qualedor.ActionHandler
import app.qualedor.Category
import app.qualedor.CategoryKeys
import app.qualedor.CategoryColors
import app.qualedor.DelayedRunnable
import app.qualedor.DialogUtils
import app.qualedor.DispatchTask
import app.qualedor.IdGenerator
import app.qualedor.ModeLabels
import app.qualedor.PreferenceChangeListener
import app.qualedor.SettingsRunnable
import app.qualedor.SettingsTask
import app.qualedor.ShowTask
import app.segments.SkipSegmentClient
import app.ui.SettingsListener
import app.util.categoryLabel
import java.util.Locale

/** The module's own settings screen: a header over the preference list, kept in sync with the stored values. */
class SettingsActivity : AppCompatActivity() {
    // Held here because SharedPreferences keeps its listeners only weakly.
    private val changeListener = PreferenceChangeListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is laid out edge to edge, under the system bars, so the header's insets listener
        // set below is what receives the bar sizes.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val header = TextView(this).apply {
            text = "哔哩空降助手"
            textSize = 22f
            gravity = Gravity.BOTTOM or Gravity.START
            // Text sits at the bottom of a 72 dp row with no top padding, so the header's space
            // above the text is left free.
            setPadding(dp(20), 0, dp(20), dp(16))
        }
        ViewCompat.setOnApplyWindowInsetsListener(header, SettingsListener(0, this))
        val container = FrameLayout(this).apply { id = R.id.settings_container }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The header has a fixed height, while the container gets height 0 and weight 1, so it
            // takes all the height that is left.
            addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)))
            addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // After a recreation the fragment manager restores the fragment into the container itself,
        // so replacing it again would throw away its restored state; commitNow attaches it at
        // once, so settingsFragment() finds it before onCreate returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commitNow()
        }
        // Registered only after the fragment exists, and removed in onDestroy, so the listener
        // never outlives the activity.
        preferences().registerOnSharedPreferenceChangeListener(changeListener)
    }

    override fun onResume() {
        super.onResume()
        // Values may have changed through the settings receiver while the screen was away.
        refreshSettings()
    }

    override fun onDestroy() {
        preferences().unregisterOnSharedPreferenceChangeListener(changeListener)
        super.onDestroy()
    }

    /**
     * The default file is named after the package ("com.calrador.bilisponsorskip_preferences"),
     * which is also where the fragment's rows store their values.
     */
    fun preferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

    fun dp(value: Int): Int = DialogUtils.dpToPx(this, value)

    /**
     * Null when the container holds nothing or holds a fragment of another type.
     */
    fun settingsFragment(): SettingsFragment? =
        supportFragmentManager.findFragmentById(R.id.settings_container) as? SettingsFragment

    fun findSettingsFragment(): SettingsFragment? = settingsFragment()

    fun refreshSettings() {
        // Both kinds run synchronously on the calling thread, kind 0 before kind 1.
        SettingsRunnable(this, 0).run()
        SettingsRunnable(this, 1).run()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * Stays null until onCreatePreferences has built the screen.
         */
        var remoteStats: Preference? = null
        var versionPreference: Preference? = null
        private var localStats: Preference? = null

        /** What the user ID row says while no valid ID is stored: that one is being generated, or that generating failed. */
        var userIdPending = "正在生成…"

        /** True while a stats fetch runs. */
        var pendingUpdate = false
        /**
         * Uptime in milliseconds at the moment the screen was built; the clock does not advance
         * during deep sleep.
         */
        var openedAt = 0L
        /**
         * Reading it before onCreatePreferences throws, and refreshUserId reads it.
         */
        lateinit var dataCategory: ProgressPreferenceCategory

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val activity = requireActivity() as SettingsActivity
            val prefs = activity.preferences()
            val context = preferenceManager.context
            // The screen is set before sections are added, so each section joins a hierarchy that
            // already belongs to this preference manager.
            val screen = preferenceManager.createPreferenceScreen(context)
            preferenceScreen = screen
            openedAt = SystemClock.uptimeMillis()

            val general = section(screen, "跳过与提示")
            for (setting in CategoryKeys.switches) {
                general.addPreference(SwitchPreferenceCompat(context).apply {
                    key = setting.key
                    title = setting.label
                    summary = setting.summary
                    // The default applies only when nothing is stored under the key yet.
                    setDefaultValue(setting.defaultOn)
                })
            }
            general.addPreference(ListPreference(context).apply {
                key = "min_duration"
                title = "最短片段时长"
                dialogTitle = title
                // Each pair gives a label (second) and a value (first); the value is stored as a
                // string, so 3000 is kept as "3000" and read back as milliseconds.
                entries = CategoryKeys.minimumDurations.map { it.second }.toTypedArray()
                entryValues = CategoryKeys.minimumDurations.map { it.first.toString() }.toTypedArray()
                setDefaultValue("0")
                // The summary shows the label of the chosen entry rather than its stored value.
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            })

            val account = section(screen, "片段提交")
            account.addPreference(EditTextPreference(context).apply {
                key = "username"
                title = "用户名"
                dialogTitle = title
                // Returning false drops the new name, so nothing is stored; returning true stores
                // it as soon as this listener returns, before the server has answered.
                setOnPreferenceChangeListener { preference, value ->
                    val userId = prefs.getString("user_id", "").orEmpty().trim()
                    // An empty or malformed ID blocks any name change until a valid ID has been
                    // stored.
                    if (!IdGenerator.isValid(userId)) {
                        Toast.makeText(activity, "私有用户 ID 尚未就绪", Toast.LENGTH_LONG).show()
                        return@setOnPreferenceChangeListener false
                    }
                    // Read before returning true, because the stored name is replaced right after
                    // this listener ends.
                    val previous = prefs.getString("username", "").orEmpty()
                    // Branch 1 of ShowTask calls the server and hands the result to branch 2 on the UI thread.
                    Thread(ShowTask(userId, value.toString().trim(), activity, preference, previous, 1), "BiliSponsorSkip-username")
                        .apply { isDaemon = true }.start()
                    true
                }
            })
            account.addPreference(EditTextPreference(context).apply {
                key = "user_id"
                title = "私有用户 ID"
                dialogTitle = title
                onPreferenceChangeListener = SettingsListener(0, this@SettingsFragment)
            })

            val categories = section(screen, "片段类别")
            for (id in CategoryKeys.categories) {
                categories.addPreference(Preference(context).apply {
                    // The row's key is the category's mode key, so the mode stored under it
                    // belongs to this row.
                    key = CategoryKeys.modeKey(id)
                    title = categoryLabel(id)
                    onPreferenceClickListener = ActionHandler(this@SettingsFragment, id, this, 0)
                })
            }

            // The task is bound to this fragment; it runs here with an empty argument and again
            // each time refreshUserId runs.
            dataCategory = ProgressPreferenceCategory(activity, SettingsTask(this))
            screen.addPreference(dataCategory)
            remoteStats = Preference(context).apply { key = "remote_stats"; title = "贡献数据" }
            localStats = Preference(context).apply { key = "local_stats"; title = "本机跳过统计" }
            // Both rows were assigned just above, so the non-null assertions hold here.
            dataCategory.addPreference(remoteStats!!)
            dataCategory.addPreference(localStats!!)

            val about = section(screen, "关于")
            // A failing lookup or a null versionName both give an empty string instead of an
            // exception.
            val version = runCatching {
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            }.getOrNull().orEmpty()
            versionPreference = Preference(context).apply { key = "version"; title = "版本"; summary = version }
            about.addPreference(versionPreference!!)
            about.addPreference(Preference(context).apply {
                key = "donation"
                title = "支持开发者"
                summary = "查看赞赏码"
                onPreferenceClickListener = SettingsListener(0, DonationDialogAction(this@SettingsFragment))
            })

            // Both refreshes look rows up by key, so they must run after every row exists; a key
            // with no row is skipped through the null-safe calls.
            refreshSummaries()
            refreshStatus()
            // While no valid ID is stored, the ID row shows userIdPending.
            if (!IdGenerator.isValid(prefs.getString("user_id", "")?.trim())) {
                // DispatchTask kind 1 stores a new ID that the server has no stats for.
                Thread(DispatchTask(activity, prefs, 1), "BiliSponsorSkip-user-id").apply { isDaemon = true }.start()
            }
            dataCategory.task.run("")
            // The thread gets the version string read above, which is empty when the lookup
            // failed.
            Thread(DelayedRunnable(version, this, 0), "BiliSponsorSkip-update").apply { isDaemon = true }.start()
        }

        private fun section(screen: androidx.preference.PreferenceScreen, title: String) =
            PreferenceCategory(screen.context).also {
                it.title = title
                screen.addPreference(it)
            }

        /**
         * Throws IllegalStateException when the fragment is not attached to an activity.
         */
        private fun prefs() = (requireActivity() as SettingsActivity).preferences()

        /** What the rows show and edit, from what is stored (the settings receiver may have changed it). */
        fun refreshSummaries() {
            val prefs = prefs()
            for (setting in CategoryKeys.switches) {
                // The stored value wins over what the row holds; keys never stored fall back to
                // each switch's default.
                findPreference<SwitchPreferenceCompat>(setting.key)?.isChecked = prefs.getBoolean(setting.key, setting.defaultOn)
            }
            findPreference<ListPreference>("min_duration")?.value = prefs.getString("min_duration", "0")
            // A missing key gives null, which clears the field's text.
            for (key in listOf("username", "user_id")) findPreference<EditTextPreference>(key)?.text = prefs.getString(key, null)
            // A blank or whitespace-only name shows the placeholder from usernameSummary.
            findPreference<Preference>("username")?.summary = usernameSummary(prefs.getString("username", "").orEmpty())
            refreshUserIdSummary()
            for (id in CategoryKeys.categories) {
                findPreference<Preference>(CategoryKeys.modeKey(id))?.let { refreshPreference(it, this, id) }
            }
            refreshLocalStats()
        }

        /** The main switch tells whether anything is skipped and how many categories skip on their own. */
        fun refreshStatus() {
            val prefs = prefs()
            // A category with no stored mode is counted by its default mode; with three categories
            // parsed as AUTO, the summary mentions 3.
            val auto = CategoryKeys.categories.count {
                SkipSegmentClient.parseMode(prefs.getString(CategoryKeys.modeKey(it), null), CategoryKeys.defaultMode(it)) == Category.AUTO
            }
            findPreference<Preference>("enabled")?.summary =
                if (prefs.getBoolean("enabled", CategoryKeys.defaultOn("enabled"))) "已启用，$auto 类片段自动跳过" else "已停用，不处理任何片段"
        }

        fun refreshLocalStats() {
            val prefs = prefs()
            val count = prefs.getLong("local_skip_count", 0L)
            // Totals come from recordLocalStats; 90 000 ms saved gives 1.5 minutes, shown as
            // "1.5".
            val minutes = formatMinutes(prefs.getLong("local_saved_ms", 0L) / 60000.0)
            localStats?.summary = "本机已跳过 $count 个片段，节省 $minutes 分钟"
        }

        fun refreshUserId() {
            // Called after a new ID has been stored, so the row's text, its masked summary and the
            // data section all follow the new ID.
            val id = prefs().getString("user_id", "").orEmpty()
            findPreference<EditTextPreference>("user_id")?.text = id
            refreshUserIdSummary()
            dataCategory.task.run("")
        }

        private fun refreshUserIdSummary() {
            val id = prefs().getString("user_id", "").orEmpty().trim()
            // Only a valid ID is shown, and only in masked form; otherwise the row shows the
            // pending or failure text.
            findPreference<Preference>("user_id")?.summary =
                if (IdGenerator.isValid(id)) buildUserId(requireActivity() as SettingsActivity, id) else userIdPending
        }

        companion object {
            @JvmStatic
            fun refreshPreference(preference: Preference, settings: SettingsFragment, key: String) {
                val activity = settings.requireActivity() as SettingsActivity
                val prefs = activity.preferences()
                val mode = SkipSegmentClient.parseMode(prefs.getString(CategoryKeys.modeKey(key), null), CategoryKeys.defaultMode(key))
                val color = CategoryColors.displayName(prefs.getString(CategoryKeys.colorKey(key), ""))
                // The mode's ordinal indexes ModeLabels.labels, so that list needs an entry for
                // every Category value; a colour with no name shows the default-colour text.
                preference.summary = "${ModeLabels.labels[mode.ordinal]} · ${color ?: "默认颜色"}；" + categorySummary(activity, key)
            }

            /** 12.345 gives "12.3". */
            @JvmStatic
            fun formatMinutes(minutes: Double): String = String.format(Locale.ROOT, "%.1f", minutes)

            /** [raw] as HTML-escaped text with each of [parts] in bold. */
            @JvmStatic
            fun formatHtml(raw: String, parts: Array<String>): CharSequence {
                // The raw text is escaped first, and each part is escaped the same way, so a part
                // like "<b" still matches: "a<b" becomes "a&lt;b" and then "a<b>&lt;b</b>".
                var html = TextUtils.htmlEncode(raw)
                // distinct keeps a repeated part from being wrapped twice, which would give nested
                // bold tags.
                for (part in parts.distinct()) html = html.replace(TextUtils.htmlEncode(part), "<b>" + TextUtils.htmlEncode(part) + "</b>")
                return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }

            /** [text] with its last occurrence of [part] in bold accent colour. */
            @JvmStatic
            fun highlight(text: String, part: String): CharSequence {
                // Only the last match is styled: in "ab ab" with part "ab", the span covers
                // indices 3 to 5.
                val start = text.lastIndexOf(part)
                // When the part is not found, the plain text is returned with no spans.
                if (start < 0) return text
                return SpannableString(text).apply {
                    setSpan(ForegroundColorSpan(HIGHLIGHT), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(StyleSpan(Typeface.BOLD), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            /**
             * The literal is a Long above Int.MAX_VALUE, so toInt() wraps it to the signed Int
             * that ForegroundColorSpan takes.
             */
            private const val HIGHLIGHT = 0xFFFB7299.toInt()
        }
    }

    companion object {
        /** What a category's segments are, from the string category_summary_<id>; empty when there is none. */
        @JvmStatic
        fun categorySummary(activity: SettingsActivity, id: String): String {
            // The resource name is built from the id, and getIdentifier returns 0 when no string
            // resource has that name.
            val res = activity.resources.getIdentifier("category_summary_$id", "string", activity.packageName)
            return if (res == 0) "" else activity.getString(res)
        }

        @JvmStatic
        fun usernameSummary(username: String): String = username.trim().ifEmpty { "未设置" }

        /** The private ID is shown only by its ends. */
        @JvmStatic
        fun buildUserId(activity: SettingsActivity, id: String): String =
            "${id.take(4)}…${id.takeLast(4)}（${id.length} 位，仅保存在本机）"

        /**
         * Adds what a host process's SkipStatsStore counted since its last report to the local
         * totals. One generation reports running totals, so only its growth is added; a new
         * generation counts from zero.
         */
        @JvmStatic
        fun recordLocalStats(context: Context, intent: Intent) {
            // A broadcast without a generation extra records nothing.
            val generation = intent.getStringExtra("local_stats_generation") ?: return
            // Each reporting source gets its own record; a missing source extra becomes the text
            // "null" in the key, so all such reports share one record.
            val key = "local_stats_source_v2_" + intent.getStringExtra("local_stats_source")
            val count = intent.getLongExtra("local_skip_count", 0L)
            val savedMs = intent.getLongExtra("local_saved_ms", 0L)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The stored record reads "generation:count:savedMs", and it serves as the baseline
            // only when it has three parts and the same generation as this report.
            val last = prefs.getString(key, null)?.split(':')?.takeIf { it.size == 3 && it[0] == generation }
            // With totals at 10 and a stored record "g1:5:70000", a report "g1" with count 7 adds
            // 7 − 5, giving 12; a report "g2" with count 2 has no baseline and adds 2, giving 14;
            // an unparsable stored number counts as 0.
            prefs.edit()
                .putString(key, "$generation:$count:$savedMs")
                .putLong("local_skip_count", prefs.getLong("local_skip_count", 0L) + count - (last?.get(1)?.toLongOrNull() ?: 0L))
                .putLong("local_saved_ms", prefs.getLong("local_saved_ms", 0L) + savedMs - (last?.get(2)?.toLongOrNull() ?: 0L))
                .apply()
        }
    }
}
