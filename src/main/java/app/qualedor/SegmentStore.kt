package app.qualedor

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import app.segments.SkipSegmentClient
import app.ui.TaskRunnable
import app.util.categoryLabel
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The module's state in the host: the current video and player, the segments fetched for each video, and the skip
 * rules (each category's mode, min_duration, skip_on_seek) applied to every position the player reports.
 */
class SegmentStore(val app: Application, @Volatile var settings: SettingsSnapshot) {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val handler = mainHandler
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val currentKey = AtomicReference<VideoKey?>()
    val segmentCache = ConcurrentHashMap<VideoKey, List<Segment>>()
    val loadedKeys: MutableSet<VideoKey> = ConcurrentHashMap.newKeySet()
    val specialSegments = ConcurrentHashMap<VideoKey, List<Segment>>()
    val pendingRefreshes: MutableSet<VideoKey> = ConcurrentHashMap.newKeySet()
    val running = AtomicBoolean(false)
    val listeners = CopyOnWriteArraySet<() -> Unit>()
    val skipLimiter = SkipLimiter()
    val stats = SkipStatsStore(app)
    val playerHolder = PlayerHolder()
    private val reported: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile var hookInstalled = false
    @Volatile var playerRef: WeakReference<Any>? = null
    /** The player's seek method, as the player hook hands it over. */
    @Volatile var seekMethod: Method? = null
    @Volatile var positionMs = -1
    @Volatile var videoDurationMs = 0
        set(value) { if (field != value) { field = value; if (value > 0) notifyChanged() } }
    @Volatile var suppressUntil = 0L
    @Volatile var pendingManualSkip: Segment? = null
    @Volatile var notice: NoticeController? = null
    /** A skip-mode segment the viewer seeked into while skip_on_seek is off: it plays. */
    @Volatile private var seekedInto: Segment? = null

    /** The player's view, kept for redrawing what the module adds to it. */
    class PlayerHolder {
        @Volatile var ref: WeakReference<View>? = null
        fun current(): View? = ref?.get()
    }

    /** Lets each segment be skipped once within [WINDOW_MS], so a seek that does not land is not retried in a loop. */
    class SkipLimiter {
        private val skipped = ConcurrentHashMap<String, Long>()

        fun tryMarkSkipped(uuid: String, start: Int, end: Int): Boolean {
            val now = System.currentTimeMillis()
            val last = skipped.put("$uuid@$start-$end", now)
            return last == null || now - last >= WINDOW_MS
        }

        fun clear() = skipped.clear()
    }

    /** A new video: its segments are fetched unless they are cached. The same video again only retries a failed fetch. */
    fun setVideo(key: VideoKey) {
        if (currentKey.getAndSet(key) == key) return refreshSegments(key)
        positionMs = -1
        videoDurationMs = 0
        pendingManualSkip = null
        notice?.dismiss()
        skipLimiter.clear()
        Logger.log("video changed: ${key.bvid}+${key.cid}")
        refreshSegments(key)
        notifyChanged()
    }

    /** Fetches the segments of [key] through the executor unless they are loaded or loading. */
    fun refreshSegments(key: VideoKey) {
        if (!loadedKeys.add(key)) return
        executor.execute {
            when (val result = SkipSegmentClient.fetchSegments(key.bvid, key.cid)) {
                is SegmentsSuccess -> {
                    segmentCache[key] = result.segments
                    Logger.log("loaded ${result.segments.size} segment(s) for ${key.bvid}+${key.cid}")
                    notifyChanged()
                    val shown = result.segments.count { modeOf(it) != Category.OFF }
                    if (currentKey.get() == key && settings.notifyFound && shown > 0) showToast("发现 $shown 个片段")
                }
                is RetryableFailure -> {
                    // Not marked loaded, so the next refresh of this video fetches again.
                    loadedKeys.remove(key)
                    Logger.log("segment fetch failed for ${key.bvid}+${key.cid}: ${result.message}")
                    if (currentKey.get() == key && settings.notifyFetchFailure) showToast("片段获取失败：${result.message}")
                }
            }
        }
    }

    fun modeOf(segment: Segment): Category =
        settings.categories[segment.category] ?: CategoryKeys.defaultMode(segment.category)

    /** Segments of the current video that the settings let through: not off and not shorter than min_duration. */
    fun activeSegments(): List<Segment> {
        val key = currentKey.get() ?: return emptyList()
        val minimum = settings.minSegmentDurationMs
        return segmentCache[key].orEmpty().filter { modeOf(it) != Category.OFF && it.endMs - it.startMs >= minimum }
    }

    fun currentPlayback(): UiSnapshot {
        val key = currentKey.get()
        val s = settings
        return UiSnapshot(
            key, activeSegments(), key?.let { segmentCache[it] }.orEmpty(), videoDurationMs,
            positionMs.coerceAtLeast(0), s.showTitleLabel, s.showProgressMarkers, s.showSubmissionButton, s.userId,
        )
    }

    /** Each position the player reports: skip-mode segments are skipped, manual-mode ones offered in a notice. */
    fun updatePosition(ms: Int) {
        val previous = positionMs
        positionMs = ms
        val key = currentKey.get() ?: return
        if (!settings.enabled || System.currentTimeMillis() < suppressUntil) return
        pendingManualSkip?.let {
            if (ms < it.startMs || ms >= it.endMs) {
                pendingManualSkip = null
                notice?.dismiss()
            }
        }
        seekedInto?.let { if (ms < it.startMs || ms >= it.endMs) seekedInto = null }
        val segment = activeSegments().firstOrNull { ms >= it.startMs && ms < it.endMs } ?: return
        // A jump backwards or of more than 3 s is the viewer's seek, not playback.
        val seeked = previous >= 0 && (ms < previous - 1000 || ms > previous + 3000)
        when (modeOf(segment)) {
            Category.AUTO -> {
                if (seeked && !settings.skipOnSeek) seekedInto = segment
                if (seekedInto != segment) autoSkip(segment)
            }
            Category.MANUAL -> if (pendingManualSkip != segment) {
                pendingManualSkip = segment
                val message = "${categoryLabel(segment.category)}（约 ${seconds(segment)} 秒）"
                if (notice?.show(message, DialogActionCallback(this, key, segment)) != true) showToast(message)
            }
            else -> Unit
        }
    }

    private fun autoSkip(segment: Segment) {
        val player = playerRef?.get() ?: return reportIssue(SwitchTask.PLAYER_ISSUE_SUBJECT, reason = "自动跳过时播放器引用为空")
        if (!skipLimiter.tryMarkSkipped(segment.uuid, segment.startMs, segment.endMs)) return
        val startPosition = positionMs
        suppressUntil = System.currentTimeMillis() + 3000L
        if (seekTo(player, segment.endMs, segment)) {
            suppressUntil = System.currentTimeMillis() + 3000L
            recordTimeSaved((segment.endMs - startPosition).coerceAtLeast(0))
            Logger.log("skipped " + segment.startMs + ".." + segment.endMs + " (" + segment.uuid + ")")
            if (settings.notifySkipped) {
                showToast("已跳过：" + categoryLabel(segment.category) + "（约 " + seconds(segment) + " 秒）")
            }
        }
    }

    private fun seconds(segment: Segment) = ((segment.endMs - segment.startMs) / 1000.0).toInt().coerceAtLeast(1)

    /** Seeks [player] to [ms] with the hooked seek method, seekTo(int) or seekTo(int, boolean). */
    fun seekTo(player: Any, ms: Int, segment: Segment): Boolean {
        val method = seekMethod ?: return false.also { reportIssue("跳转方法", reason = "未找到播放器的跳转方法") }
        return runCatching {
            method.isAccessible = true
            if (method.parameterTypes.size == 2) method.invoke(player, ms, false) else method.invoke(player, ms)
            positionMs = ms
            true
        }.getOrElse {
            Logger.error("seek to $ms failed for ${segment.uuid}", it)
            false
        }
    }

    fun recordTimeSaved(ms: Int) {
        runCatching { stats.recordSkip(ms.toLong()) }.onFailure { Logger.error("failed to record local skip stats", it) }
    }

    fun showToast(text: String) {
        mainHandler.post { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
    }

    /** Logs a problem; the viewer is told once per subject. */
    fun reportIssue(subject: String, reason: String) {
        Logger.warn("$subject: $reason", null)
        if (reported.add(subject)) showToast("$subject：$reason")
    }

    /** Runs the listeners once on the main thread, however often it is called before they run. */
    fun notifyChanged() {
        if (running.compareAndSet(false, true)) mainHandler.post(TaskRunnable(5, this))
    }

    companion object {
        const val WINDOW_MS = 5000L

        fun refreshPlayer(view: View) {
            view.requestLayout()
            view.invalidate()
        }
    }
}
