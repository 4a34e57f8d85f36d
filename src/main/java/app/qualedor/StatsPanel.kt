package app.qualedor

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import app.segments.SkipSegmentClient
import app.util.ErrorUtils
import app.util.categoryLabel
import com.calrador.bilisponsorskip.SettingsActivity

/**
 * The module's settings panel inside the host's settings screen: the same settings as the module app, saved through
 * [store] to the module app and the host's player.
 */
class StatsPanel(val activity: Activity, val settings: SettingsSnapshot, val store: Store, val moduleInfo: ModuleInfo) {

    /** The module APK the host loaded; the donation image is read from it. */
    class ModuleInfo(val apkPath: String?)

    class Colors(val backgroundColor: Int, val textColor: Int, val hintColor: Int, val accentColor: Int)

    /**
     * Hands saved settings to the module app, which stores them and passes them on, and to the host's own settings
     * receiver, so that the player follows them at once.
     */
    class Store(private val context: Context) {
        fun save(settings: SettingsSnapshot) {
            val bundle = CategoryKeys.toBundle(settings)
            for ((action, target) in listOf("UPDATE_MODULE_SETTINGS" to "com.calrador.bilisponsorskip", "UPDATE_SETTINGS" to context.packageName)) {
                context.sendBroadcast(
                    Intent("com.calrador.bilisponsorskip.$action")
                        .setPackage(target)
                        .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                        .putExtra("settings_source_package", context.packageName)
                        .putExtra("settings", bundle),
                )
            }
        }
    }

    val colors = if (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
    ) Colors(-14277082, -1, -5592406, -26215) else Colors(-1, -16777216, -7829368, -298343)
    private val theme = ColorDialogTheme(colors.backgroundColor, colors.textColor, colors.hintColor, colors.accentColor)
    private val switches = LinkedHashMap<String, Switch>()
    val categoryValues = CategoryKeys.categories.associateWith { settings.categories[it] ?: CategoryKeys.defaultMode(it) }.toMutableMap()
    val customColors = settings.categoryColors.toMutableMap()
    private val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val pad = DialogUtils.dpToPx(activity, 20)
        setPadding(pad, DialogUtils.dpToPx(activity, 8), pad, 0)
    }
    val minimumDurationSpinner = Spinner(activity)
    val usernameInput = EditText(activity)
    val userIdInput = EditText(activity)
    val remoteStatsText = text("正在获取贡献数据…", true)
    private val version = versionName()
    val versionSummaryText = text(version, true)

    init {
        val values = CategoryKeys.toBundle(settings)
        for (setting in CategoryKeys.switches) {
            switches[setting.key] = Switch(activity).apply {
                text = setting.label
                isChecked = values.getBoolean(setting.key)
                setTextColor(colors.textColor)
                minHeight = DialogUtils.dpToPx(activity, 48)
            }.also { content.addView(it) }
        }
        content.addView(text("最短片段时长", false))
        minimumDurationSpinner.adapter =
            ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, CategoryKeys.minimumDurations.map { it.second })
        minimumDurationSpinner.setSelection(minimumDurations.indexOf(settings.minSegmentDurationMs).coerceAtLeast(0))
        content.addView(minimumDurationSpinner)
        for ((input, label, value) in listOf(Triple(usernameInput, "用户名", settings.username), Triple(userIdInput, "私有用户 ID", settings.userId))) {
            content.addView(text(label, false))
            input.setText(value)
            input.setSingleLine()
            input.setTextColor(colors.textColor)
            content.addView(input)
        }
        for (id in CategoryKeys.categories) {
            val row = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            row.addView(text(categoryLabel(id), false))
            row.addView(text("", true))
            row.setOnClickListener { CategoryDialogAction(this, id, categoryValues.getValue(id), customColors[id] ?: "", row).invoke() }
            refreshRow(row, this, id)
            content.addView(row)
        }
        content.addView(remoteStatsText)
        content.addView(versionSummaryText)
        content.addView(text("支持开发者", false).apply {
            setTextColor(colors.accentColor)
            setOnClickListener { DonationQrAction(0, this@StatsPanel, StatsPanel::class.java, "showDonation", "showDonation()V", 0).invoke() }
        })
        val userId = settings.userId
        Thread({
            // Contribution counts of the user, and the newest release against this version.
            if (IdGenerator.isValid(userId)) activity.runOnUiThread(DispatchTask(this, SkipSegmentClient.fetchUserStats(userId), 0))
            val release = ErrorUtils.loadVersionInfo(version)
            if (release != null && release.updateAvailable) activity.runOnUiThread(SwitchTask(this, version, release, 2))
        }, "BiliSponsorSkip-embedded-stats").apply { isDaemon = true }.start()
    }

    fun isSwitchOn(key: String): Boolean = switches[key]?.isChecked == true

    fun show() {
        val dialog = AlertDialog.Builder(activity)
            .setTitle("哔哩空降助手")
            .setView(ScrollView(activity).apply { addView(content) })
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", SettingsClickListener(2, this))
            .create()
        dialog.setOnShowListener(DialogStyleListener(this, dialog, 1))
        dialog.show()
    }

    fun onDialogShown(dialog: AlertDialog) = DialogUtils.styleDialog(dialog, theme)

    private fun text(value: String, secondary: Boolean) = TextView(activity).apply {
        text = value
        setTextColor(if (secondary) colors.hintColor else colors.textColor)
        textSize = if (secondary) 13f else 15f
        setPadding(0, DialogUtils.dpToPx(activity, if (secondary) 2 else 12), 0, DialogUtils.dpToPx(activity, 4))
    }

    private fun versionName(): String = runCatching {
        val pm = activity.packageManager
        (moduleInfo.apkPath?.let { pm.getPackageArchiveInfo(it, 0) } ?: pm.getPackageInfo("com.calrador.bilisponsorskip", 0)).versionName
    }.getOrNull().orEmpty()

    companion object {
        val minimumDurations = CategoryKeys.minimumDurations.map { it.first }.toIntArray()

        fun formatMinutes(minutes: Double): String = SettingsActivity.SettingsFragment.formatMinutes(minutes)

        /** Shows a category row's mode and colour as the panel holds them. */
        fun refreshRow(row: LinearLayout, panel: StatsPanel, key: String) {
            val mode = panel.categoryValues.getValue(key)
            val hex = panel.customColors[key]
            (row.getChildAt(1) as TextView).apply {
                text = "${ModeLabels.labels[mode.ordinal]} · ${CategoryColors.displayName(hex) ?: "默认颜色"}"
                val swatch = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(CategoryColors.categoryColor(key, hex, false))
                    DialogUtils.dpToPx(panel.activity, 12).let { setSize(it, it) }
                }
                setCompoundDrawablesRelativeWithIntrinsicBounds(swatch, null, null, null)
                compoundDrawablePadding = DialogUtils.dpToPx(panel.activity, 8)
            }
        }
    }
}
