package app.qualedor

import android.widget.Toast

/**
 * Hands a background result to the main thread; [kind] selects what the other slots hold.
 * Kind 0: a username update (ApiResponse) for the embedded panel, with the saved settings and the previous name.
 * Kind 2: a segment refresh (FetchResult) for the callback of SwitchTask kind 5.
 */
class TaskRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val result = first as ApiResponse
                val panel = second as StatsPanel
                val settings = third as SettingsSnapshot
                val previous = fourth as String
                if (result.success) {
                    Toast.makeText(panel.activity, "用户名已同步到服务器", Toast.LENGTH_SHORT).show()
                } else {
                    // The name goes back to the previous one, in the panel and in the saved settings.
                    panel.usernameInput.setText(previous)
                    panel.store.save(
                        SettingsSnapshot(
                            settings.enabled, settings.notifyFound, settings.notifySkipped, settings.notifyFetchFailure,
                            settings.showTitleLabel, settings.showProgressMarkers, settings.skipOnSeek,
                            settings.minSegmentDurationMs, settings.showSubmissionButton,
                            previous, settings.userId, settings.categories, settings.categoryColors,
                        ),
                    )
                    Toast.makeText(
                        panel.activity,
                        "服务器未接受新用户名：" + result.message.replace('\n', ' ').take(100),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
            else -> (third as (Any?) -> Unit).invoke(fourth)
        }
    }
}
