/*
 * Acts as a dialog button listener whose target type depends on mode: modes 0 and 1 clear a
 * ColorPickerView's custom colour. Any other mode reads every field of a StatsPanel and falls back
 * to earlier values for a blank username or an invalid user ID. It then saves a SettingsSnapshot
 * through panel.store and, if the username changed, starts a background SwitchTask.
 */
package app.qualedor

import android.content.DialogInterface
import android.widget.Toast

/** 对话框按钮：mode 0/1 清除分类的自定义颜色，其余保存设置面板的内容。 */
class SettingsClickListener(private val mode: Int, private val target: Any) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                val picker = target as ColorPickerView
                picker.updateColor(null)
            }
            1 -> {
                val picker = target as ColorPickerView
                picker.updateColor(null)
            }
            else -> {
                val panel = target as StatsPanel
                // Null text becomes an empty string, and surrounding whitespace is trimmed before
                // the blank check.
                var username = panel.usernameInput.text?.toString()?.trim() ?: ""
                val activity = panel.activity
                val current = panel.settings
                // 用户名为空时沿用原值
                if (username.isBlank()) {
                    Toast.makeText(
                        activity,
                        "用户名不能为空，已保留原值",
                        Toast.LENGTH_LONG
                    ).show()
                    username = current.username
                }
                var userId = panel.userIdInput.text?.toString()?.trim() ?: ""
                // The warning is shown only for non-empty invalid input; an empty field silently
                // takes the fallback below.
                if (userId.length > 0) {
                    if (!IdGenerator.isValid(userId)) {
                        Toast.makeText(
                            activity,
                            "私有用户 ID 至少需要 32 位，已保留原值",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // 无效 ID：沿用原有的有效 ID，否则生成新的
                if (!IdGenerator.isValid(userId)) {
                    userId = if (IdGenerator.isValid(current.userId)) {
                        current.userId
                    } else {
                        IdGenerator.generate()
                    }
                }
                val enabledAll = panel.isSwitchOn("enabled")
                val notifyFound = panel.isSwitchOn("notify_found")
                val notifySkipped = panel.isSwitchOn("notify_skipped")
                val notifyFetchFailure = panel.isSwitchOn("notify_fetch_failure")
                val showTitleLabel = panel.isSwitchOn("show_title_label")
                val showProgressMarkers = panel.isSwitchOn("show_progress_markers")
                val skipOnSeek = panel.isSwitchOn("skip_on_seek")
                // The index is clamped so the lookup stays inside the five-entry table; for
                // example, a spinner with no selection reports -1, which becomes 0.
                val position = panel.minimumDurationSpinner.selectedItemPosition.coerceIn(0..4)
                val minimumDuration = StatsPanel.minimumDurations[position]
                val showSubmissionButton = panel.isSwitchOn("show_submission_button")
                // toMap copies the panel maps, so later edits in the panel do not change the saved
                // snapshot.
                val categories: Map<String, Category> = panel.categoryValues.toMap()
                val colors: Map<String, String> = panel.customColors.toMap()
                val value = SettingsSnapshot(
                    enabledAll,
                    notifyFound,
                    notifySkipped,
                    notifyFetchFailure,
                    showTitleLabel,
                    showProgressMarkers,
                    skipOnSeek,
                    minimumDuration,
                    showSubmissionButton,
                    username,
                    userId,
                    categories,
                    colors
                )
                // The snapshot is saved before the username check, so settings persist even when
                // no sync thread is started.
                panel.store.save(value)
                // The comparison is against the username from before this save, so only a real
                // change triggers sync.
                if (username != current.username) {
                    if (!IdGenerator.isValid(userId)) {
                        Toast.makeText(activity, "私有用户 ID 尚未就绪", Toast.LENGTH_LONG).show()
                    } else {
                        // 后台同步用户名变更
                        val thread = Thread(SwitchTask(value, panel, current.username, 1), "BiliSponsorSkip-embedded-username")
                        // As a daemon, the thread does not keep the process alive on its own.
                        thread.isDaemon = true
                        thread.start()
                    }
                }
                Toast.makeText(activity, "哔哩空降助手设置已保存", Toast.LENGTH_SHORT).show()

            }
        }
    }

}
