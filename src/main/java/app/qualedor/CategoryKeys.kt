package app.qualedor

import android.os.Bundle

/** The segment categories and the preference keys of the settings. */
object CategoryKeys {
    private class Info(val label: String, val mode: Category, val color: Int)

    private val info = linkedMapOf(
        "sponsor" to Info("赞助广告", Category.AUTO, 0xFF00D400.toInt()),
        "selfpromo" to Info("自我推广", Category.MANUAL, 0xFFFFFF00.toInt()),
        "interaction" to Info("互动提醒", Category.MANUAL, 0xFFCC00FF.toInt()),
        "intro" to Info("片头", Category.MANUAL, 0xFF00FFFF.toInt()),
        "outro" to Info("片尾", Category.MANUAL, 0xFF0202ED.toInt()),
        "preview" to Info("预告与回顾", Category.SHOW, 0xFF008FD6.toInt()),
        "filler" to Info("离题闲聊", Category.SHOW, 0xFF7300FF.toInt()),
        "music_offtopic" to Info("非音乐部分", Category.SHOW, 0xFFFF9900.toInt()),
    )

    @JvmField
    val categories: List<String> = info.keys.toList()

    /** A switch as the module app's screen and the host's panel show it; [summary] is the screen's alone. */
    class SwitchSetting(val key: String, val label: String, val summary: String, val defaultOn: Boolean)

    @JvmField
    val switches: List<SwitchSetting> = listOf(
        SwitchSetting("enabled", "启用片段跳过", "", true),
        SwitchSetting("notify_found", "发现片段时提示", "视频载入片段后提示数量", true),
        SwitchSetting("notify_skipped", "跳过片段时提示", "自动跳过片段后提示", true),
        SwitchSetting("notify_fetch_failure", "获取失败时提示", "片段服务器无法访问时提示", false),
        SwitchSetting("show_title_label", "显示标题标签", "整段视频属于某类别时在标题前标注", true),
        SwitchSetting("show_progress_markers", "显示进度条标记", "在播放进度条上标出片段", true),
        SwitchSetting("skip_on_seek", "拖动进度后仍跳过", "拖入片段时也自动跳过", true),
        SwitchSetting("show_submission_button", "显示片段提交按钮", "在播放器中显示提交与投票按钮", false),
    )

    @JvmField
    val booleanKeys: List<String> = switches.map { it.key }

    /** The choices of min_duration: milliseconds and how they are shown. */
    @JvmField
    val minimumDurations: List<Pair<Int, String>> =
        listOf(0 to "不限制", 1000 to "1 秒", 3000 to "3 秒", 5000 to "5 秒", 10000 to "10 秒")

    @JvmStatic
    fun defaultOn(key: String): Boolean = switches.first { it.key == key }.defaultOn

    @JvmField
    val targetPackages: Set<String> = setOf("tv.danmaku.bili", "tv.danmaku.bilibilihd", "com.bilibili.app.in", "com.bilibili.app.blue")

    @JvmStatic
    fun modeKey(id: String): String = "category_mode_$id"

    @JvmStatic
    fun colorKey(id: String): String = "category_color_$id"

    /** Unknown ids are shown, not skipped. */
    @JvmStatic
    fun defaultMode(id: String): Category = info[id]?.mode ?: Category.SHOW

    @JvmStatic
    fun defaultValue(id: String): String = defaultMode(id).key

    @JvmStatic
    fun label(id: String): String? = info[id]?.label

    @JvmStatic
    fun defaultColor(id: String): Int? = info[id]?.color

    /** The settings in the shape the preferences store them, read back by key. */
    @JvmStatic
    fun toBundle(settings: SettingsSnapshot): Bundle = Bundle().apply {
        putBoolean("enabled", settings.enabled)
        putBoolean("notify_found", settings.notifyFound)
        putBoolean("notify_skipped", settings.notifySkipped)
        putBoolean("notify_fetch_failure", settings.notifyFetchFailure)
        putBoolean("show_title_label", settings.showTitleLabel)
        putBoolean("show_progress_markers", settings.showProgressMarkers)
        putBoolean("skip_on_seek", settings.skipOnSeek)
        putBoolean("show_submission_button", settings.showSubmissionButton)
        putString("min_duration", settings.minSegmentDurationMs.toString())
        putString("username", settings.username)
        putString("user_id", settings.userId)
        settings.categories.forEach { (id, mode) -> putString(modeKey(id), mode.key) }
        settings.categoryColors.forEach { (id, hex) -> putString(colorKey(id), hex) }
    }
}
