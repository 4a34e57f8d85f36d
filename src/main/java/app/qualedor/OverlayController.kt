package app.qualedor

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.AbsSeekBar
import android.widget.TextView
import app.ui.SettingsListener
import app.ui.TaskRunnable
import de.robv.android.xposed.XposedBridge
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

/**
 * Marks the current video's segments on the host player's progress bar: a [SegmentBarDrawable] in the bar's
 * overlay holds one [Marker] per segment, at its fractions of the duration, in its category's colour.
 */
class OverlayController(val store: SegmentStore, val tracker: ActivityTracker) {
    val handler: Handler = store.mainHandler
    @Volatile var updatePosted = false

    val updateRunnable = TaskRunnable(2, this)
    val states = WeakHashMap<View, MarkerState>()
    private var bar: WeakReference<View>? = null
    private var renderedDuration = -1

    fun resolve(category: String, forLabel: Boolean): Int =
        CategoryColors.categoryColor(category, store.settings.categoryColors[category], forLabel)

    /** Looks for the bar again in the resumed activity (posted once, however often it is asked). */
    fun refresh() {
        bar = null
        scheduleUpdate.invoke()
    }

    val scheduleUpdate = DonationQrAction(0, this, OverlayController::class.java, "scheduleUpdate", "scheduleUpdate()V", 3)

    /** On each layout of the bar's window: a new bar or a new duration is marked again. */
    fun refreshLayout() {
        if (bar?.get()?.isAttachedToWindow != true || store.videoDurationMs != renderedDuration) refresh()
    }

    fun render() {
        val view = bar?.get()?.takeIf { it.isAttachedToWindow } ?: findProgressBar(tracker.currentActivity()?.window?.decorView)
        bar = view?.let { WeakReference(it) }
        view ?: return
        val state = states.getOrPut(view) {
            val drawable = SegmentBarDrawable(view, SettingsListener(2, this))
            val attached = Ref.BooleanRef()
            MarkerState(drawable, DrawableBoundsListener(drawable), OverlayAttachListener(attached, drawable, view)).also {
                view.addOnLayoutChangeListener(it.layoutListener)
                view.addOnAttachStateChangeListener(it.attachListener)
                view.viewTreeObserver.addOnGlobalLayoutListener(LayoutHook(0, this))
                if (view.isAttachedToWindow) attach(attached, drawable, view)
            }
        }
        val snapshot = store.currentPlayback()
        val duration = snapshot.durationMs
        renderedDuration = duration
        state.drawable.segments = if (!snapshot.showProgressMarkers || snapshot.video == null || duration <= 0) emptyList()
        else snapshot.segments.map {
            Marker((it.startMs.toFloat() / duration).coerceIn(0f, 1f), (it.endMs.toFloat() / duration).coerceIn(0f, 1f), resolve(it.category, false))
        }
        state.drawable.invalidateSelf()
        view.invalidate()
    }

    companion object {
        /** Puts the markers, the title label and the submission button into the host; [store] tells them of changes. */
        @JvmStatic
        fun install(store: SegmentStore, tracker: ActivityTracker): OverlayController {
            val overlay = OverlayController(store, tracker)
            val label = BiliLabel(store, overlay, tracker)
            val helper = SnippetHelper(store, tracker)
            val onResume = DonationQrAction(0, overlay, OverlayController::class.java, "refresh", "refresh()V", 1)
            store.listeners.add { overlay.scheduleUpdate.invoke(); label.prepare(); helper.schedule() }
            tracker.listeners.add { onResume.invoke(); label.prepare(); helper.schedule() }
            XposedBridge.hookMethod(
                TextView::class.java.getDeclaredMethod("setText", CharSequence::class.java, TextView.BufferType::class.java),
                HostUiHook(1, label)
            )
            return overlay
        }
    }
}

fun attach(attached: Ref.BooleanRef, overlay: SegmentBarDrawable, view: View) {
    if (attached.element) return
    overlay.setBounds(0, 0, view.width, view.height)
    view.overlay.add(overlay)
    attached.element = true
}

/** The first progress bar (a seek bar) under [root], depth first. */
fun findProgressBar(root: View?): View? = findView(root) { it is AbsSeekBar }

fun findView(root: View?, match: (View) -> Boolean): View? {
    if (root == null) return null
    if (match(root)) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), match)?.let { return it }
    return null
}
