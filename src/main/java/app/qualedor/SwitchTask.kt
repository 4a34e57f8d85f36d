/*
 * Runs one of eight jobs selected by kind, reading target, value and extra as that kind needs. The
 * jobs are: dismissing a player notice, sending a username update and handing the result to the UI
 * thread, marking a newer release in a version summary or preference, performing a pending manual
 * skip, refreshing special segments, placing an icon, and starting an emoji font load. Kinds 1 and
 * 5 hand their results on by posting a TaskRunnable to a UI thread or to the store's handler.
 */
package app.qualedor

import android.graphics.Typeface
import android.widget.ImageView
import loading.ShutdownCallback
import app.segments.SkipSegmentClient
import app.util.categoryLabel
import app.util.invokeMethod
import com.calrador.bilisponsorskip.SettingsActivity
import loading.LoaderCallback
import startup.FontLoaderTask
import java.util.concurrent.ThreadPoolExecutor

/** Runnable whose work is chosen by [kind]; [target], [value] and [extra] are read according to it. */
class SwitchTask(
    val target: Any?,
    val value: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (this.kind) {
            0 -> {
                val controller = this.target as NoticeController
                val service = this.value
                val toast = this.extra
                val error = runCatching {
                    // A dismiss failure is logged and not rethrown. Unlike ShowTask, this branch
                    // leaves activeToast unchanged.
                    invokeMethod(service, controller.dismissMethod, toast)
                }.exceptionOrNull()
                if (error != null) {
                    Logger.error("failed to dismiss interactive player notice", error)
                }
            }
            1 -> {
                val settings = this.target as SettingsSnapshot
                // The result goes to a kind 0 TaskRunnable on the activity's UI thread, together
                // with the snapshot and extra, which must be a String.
                val result = SkipSegmentClient.setUsername(settings.userId, settings.username)
                val panel = this.value as StatsPanel
                panel.activity.runOnUiThread(
                    TaskRunnable(
                        result,
                        panel,
                        settings,
                        this.extra as String,
                        0
                    )
                )
            }
            2 -> {
                val panel = this.target as StatsPanel
                // Kind 2 appends a marker and the release version to the summary in bold.
                panel.versionSummaryText.text =
                    (this.value as String) + " \u00b7 \u6709\u65b0\u7248\u672c " + (this.extra as VersionInfo).version
                val summaryText = panel.versionSummaryText
                // Passing the current typeface keeps its family and adds bold.
                summaryText.setTypeface(summaryText.typeface, Typeface.BOLD)
            }
            3 -> {
                val fragment = this.target as SettingsActivity.SettingsFragment
                // Nothing is updated when the fragment is not attached or when it has no version
                // preference.
                if (fragment.isAdded) {
                    val preference = fragment.versionPreference
                    if (preference != null) {
                        val release = this.extra as VersionInfo
                        val summary = (this.value as String) + " \u00b7 \u6709\u65b0\u7248\u672c " + release.version
                        // highlight receives the full summary and the part of it to emphasise.
                        preference.summary = SettingsActivity.SettingsFragment.highlight(
                            summary,
                            "\u6709\u65b0\u7248\u672c " + release.version
                        )
                    }
                }
            }
            4 -> {
                val store = this.target as SegmentStore
                val key = this.value as VideoKey
                val segment = this.extra as Segment
                // The skip applies only if the same video is still current. A task queued for an
                // earlier video does nothing.
                if (store.currentKey.get() == key) {
                    val position = store.positionMs
                    // Only skip while playback is still inside the segment
                    if (segment.startMs <= position && position < segment.endMs) {
                        val player = store.playerRef?.get()
                        if (player != null) {
                            // This position, read just before seeking, is the basis for the
                            // time-saved figure.
                            val startPosition = store.positionMs
                            // When tryMarkSkipped returns false, the task returns at once and
                            // pendingManualSkip stays set.
                            if (!store.skipLimiter.tryMarkSkipped(segment.uuid, segment.startMs, segment.endMs)) {
                                return
                            }
                            // suppressUntil is moved 3000 ms ahead before the seek, and again
                            // after a successful one, so the window then counts from when the seek
                            // returned.
                            store.suppressUntil = System.currentTimeMillis() + 3000L
                            if (store.seekTo(player, segment.endMs, segment)) {
                                store.suppressUntil = System.currentTimeMillis() + 3000L
                                // Time saved is the end of the segment minus the position before
                                // seeking, floored at zero. For example, skipping from 82500 to
                                // 90000 records 7500.
                                store.recordTimeSaved((segment.endMs - startPosition).coerceAtLeast(0))
                                Logger.log("manually skipped " + segment.startMs + ".." + segment.endMs + " (" + segment.uuid + ")")
                                if (store.settings.notifySkipped) {
                                    // The duration is cut down to whole seconds with a minimum of
                                    // 1. For example, segments of 1400 ms and of 500 ms both show
                                    // 1.
                                    val seconds = ((segment.endMs - segment.startMs) / 1000.0).toInt().coerceAtLeast(1)
                                    store.showToast(
                                        "\u5df2\u624b\u52a8\u8df3\u8fc7\uff1a" + categoryLabel(segment.category) +
                                            "\uff08\u7ea6 " + seconds + " \u79d2\uff09"
                                    )
                                }
                            }
                            // Cleared whether or not the seek succeeded.
                            store.pendingManualSkip = null
                            return
                        }
                        // Reached only when the player reference is missing or cleared. In that
                        // case pendingManualSkip stays set.
                        store.reportIssue(
                            PLAYER_ISSUE_SUBJECT,
                            reason = "\u624b\u52a8\u8df3\u8fc7\u65f6\u64ad\u653e\u5668\u5f15\u7528\u4e3a\u7a7a"
                        )
                    }
                }
            }
            5 -> {
                val store = this.target as SegmentStore
                val key = this.value as VideoKey
                val videoId = key.bvid
                val partId = key.cid
                val result = SkipSegmentClient.fetchSpecialSegments(videoId, partId)
                if (result is SegmentsSuccess) {
                    val segments = result.segments
                    // On success the segments are cached under the key, and the key is removed
                    // from pendingRefreshes before listeners are notified. On failure neither
                    // collection changes.
                    store.specialSegments[key] = segments
                    store.pendingRefreshes.remove(key)
                    Logger.log("refreshed " + segments.size + " special segment(s) for " + videoId + "+" + partId)
                    store.notifyChanged()
                }
                // The callback is posted to the store's handler with the result in every case,
                // success or failure.
                store.handler.post(TaskRunnable(store, key, this.extra as SegmentRefreshCallback, result, 2))
            }
            6 -> {
                val anchor = this.extra as IconAnchor
                // Throws IllegalArgumentException when the anchor has no view.
                val anchorView = requireNotNull(anchor.anchorView)
                val icon = this.value as ImageView
                (this.target as SnippetHelper).placeIcon(icon, anchorView, anchor.placement)
            }
            else -> {
                val loader = this.target as FontLoaderTask
                val callback = this.value as LoaderCallback
                val executor = this.extra as ThreadPoolExecutor
                try {
                    // A null config is turned into an exception so that it follows the same
                    // failure path as any other error.
                    val config = LoaderCallback.createConfig(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.metadataLoader
                    // The executor is assigned while holding the loader's lock.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    metadataLoader.load(ShutdownCallback(callback, executor))
                } catch (e: Throwable) {
                    // On any failure, including one thrown by load, the callback is notified and
                    // the executor is shut down.
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }
        }
    }

    companion object {
        /** The subject under which a missing player is reported, by a manual skip here and by SegmentStore's automatic skip. */
        const val PLAYER_ISSUE_SUBJECT = "\u64ad\u653e\u5668\u5b9e\u4f8b"
    }
}
