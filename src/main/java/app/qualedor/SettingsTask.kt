package app.qualedor

import com.calrador.bilisponsorskip.SettingsActivity
import com.calrador.bilisponsorskip.SettingsActivity.SettingsFragment

/**
 * Refreshes the data section: shows its spinner and fetches the stats of [userId] (the stored ID
 * when empty) off the UI thread through DelayedRunnable kind 1. One fetch runs at a time.
 */
class SettingsTask(private val fragment: SettingsFragment) {
    fun run(userId: String) {
        val activity = fragment.requireActivity() as SettingsActivity
        val id = userId.ifEmpty { activity.preferences().getString("user_id", "").orEmpty().trim() }
        if (!IdGenerator.isValid(id)) {
            fragment.remoteStats?.summary = "私有用户 ID 尚未就绪"
            return
        }
        if (fragment.pendingUpdate) return
        fragment.pendingUpdate = true
        fragment.remoteStats?.summary = "正在获取贡献数据…"
        fragment.dataCategory.loading = true
        fragment.dataCategory.updateState()
        Thread(DelayedRunnable(id, fragment, 1), "BiliSponsorSkip-stats").apply { isDaemon = true }.start()
    }
}
