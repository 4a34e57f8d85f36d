/*
 * Finishes the contribution stats preference in two steps. A task of any kind other than 0 reposts
 * itself as kind 0 on the activity's decor view, so the summary is not set until 700 ms after
 * openedAt. Kind 0 clears the pending and loading flags and writes either the view count with the
 * minutes saved or a short failure message.
 */
package app.qualedor

import android.os.SystemClock
import com.calrador.bilisponsorskip.SettingsActivity.SettingsFragment

/** Kind 0 shows the stats result in the settings; any other kind reposts that after a minimum delay. */
class StatsUpdateTask(
    val fragment: SettingsFragment,
    val stats: StatsResult,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // Stops if the fragment has been detached from its activity or the stats
                // preference is absent.
                if (!fragment.isAdded) return
                val statsPref = fragment.remoteStats ?: return
                fragment.pendingUpdate = false
                val pref = fragment.dataCategory
                // The loading flag is cleared and the state updated only once, while it is still
                // set.
                if (pref.loading) {
                    pref.loading = false
                    pref.updateState()
                }
                val text = when (val result = stats) {
                    is Success -> {
                        val views = result.stats.viewCount.toString()
                        val minutes = SettingsFragment.formatMinutes(result.stats.minutesSaved)
                        val raw = "您为大家节省了 $views 片段的数据（$minutes 分钟的生命）"
                        SettingsFragment.formatHtml(raw, arrayOf(views, minutes))
                    }
                    is FailureReason -> "贡献数据暂时无法获取（${result.message.take(80)}）"
                }
                statsPref.summary = text
            }
            else -> {
                // A fragment no longer attached when this runs skips the update.
                val target = fragment.activity ?: return
                val window = target.window
                val elapsed = SystemClock.uptimeMillis() - fragment.openedAt
                // If the fragment opened 250 ms ago, the delay is 450 ms; if it opened 900 ms ago,
                // the result is -200 and is clamped to 0.
                val delay = 700L - elapsed
                window.decorView.postDelayed(StatsUpdateTask(fragment, stats, 0), if (delay < 0L) 0L else delay)
            }
        }
    }
}
