package app.qualedor

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.util.categoryLabel
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Marks the title of the current video with its whole-video label: a segment without a range (the server sends
 * actionType "full" as 0..0) among the video's segments, in its category's colour. While the host sets the title
 * the label goes in front of the text ([LabelSpan]); when it comes later it is a badge before the title
 * ([LabelBadgeDrawable]). [TitleState] keeps what it replaced, so the title gets it back when the label goes.
 */
class BiliLabel(val store: SegmentStore, val overlay: OverlayController, val tracker: ActivityTracker) {
    /** True while the label sets the title itself, so the hook leaves that call alone. */
    @Volatile var isReady = false
    private var target: WeakReference<TextView>? = null
    private var state: TitleState? = null
    private val requested: MutableSet<VideoKey> = ConcurrentHashMap.newKeySet()
    @Volatile private var posted = false

    /** The host's video title, in the window that holds the player's progress bar. */
    fun isTarget(view: TextView): Boolean {
        if (view !== target?.get() && view !== titleIn((view.context as? Activity)?.window?.decorView)) return false
        target = WeakReference(view)
        return true
    }

    /** The TextView with the id name "title", else the first plain TextView, in the content of a window with a progress bar. */
    private fun titleIn(decor: View?): TextView? = (decor?.findViewById(android.R.id.content) ?: decor)?.takeIf { findProgressBar(it) != null }?.let { window ->
        (findView(window) { it is TextView && it.id != View.NO_ID && runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() == "title" }
            ?: findView(window) { it is TextView && it !is Button && it !is EditText }) as TextView?
    }

    /** The title text the host sets, with the label in front when the current video has one. */
    fun transform(text: CharSequence): CharSequence {
        val view = target?.get() ?: return text
        val wanted = wanted()
        // The host replaces the text itself, so only a badge is taken back here.
        state?.let { remove(view, it.copy(inlineSpan = null)) }
        state = null
        wanted ?: return text
        val span = LabelSpan(view, wanted.label, wanted.color)
        state = wanted.copy(originalText = text, inlineSpan = span)
        return SpannableStringBuilder(" ").apply { setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }.append(text)
    }

    /** Brings the title up to date on the main thread (posted once, however often it is asked). */
    fun prepare() {
        if (posted) return
        posted = true
        store.mainHandler.post {
            posted = false
            render()
        }
    }

    fun render() {
        val view = target?.get()?.takeIf { it.isAttachedToWindow } ?: titleIn(tracker.currentActivity()?.window?.decorView) ?: return
        // A label left on another (closed) title is not this view's to take back.
        if (view !== target?.get()) state = null
        target = WeakReference(view)
        val wanted = wanted()
        state?.let { if (same(it, wanted)) return else remove(view, it) }
        state = null
        wanted ?: return
        val drawables = view.compoundDrawablesRelative
        val badge = LabelBadgeDrawable(view, wanted.label, wanted.color, null)
        state = wanted.copy(originalDrawables = drawables, originalDrawablePadding = view.compoundDrawablePadding, drawable = badge)
        view.compoundDrawablePadding = (4 * view.resources.displayMetrics.density).toInt()
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(badge, drawables[1], drawables[2], drawables[3])
    }

    private fun same(a: TitleState, b: TitleState?) = b != null && a.video == b.video && a.label == b.label && a.color == b.color

    private fun remove(view: TextView, old: TitleState) {
        if (old.drawable != null) {
            val d = old.originalDrawables
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(d[0], d[1], d[2], d[3])
            view.compoundDrawablePadding = old.originalDrawablePadding
        }
        if (old.inlineSpan != null) {
            isReady = true
            try { view.text = old.originalText } finally { isReady = false }
        }
    }

    /** The label the current video should show, or null; the video's segments are fetched once when not known. */
    private fun wanted(): TitleState? {
        val key = store.currentKey.get() ?: return null
        if (!store.settings.showTitleLabel) return null
        val segments = store.specialSegments[key]
        if (segments == null) {
            if (requested.add(key)) store.executor.execute(SwitchTask(store, key, { result: Any? ->
                // A failed fetch is tried again on the next change, not at once.
                if (result is SegmentsSuccess) prepare() else requested.remove(key)
            }, 5))
            return null
        }
        val whole = segments.firstOrNull { it.endMs <= it.startMs } ?: return null
        return TitleState(arrayOfNulls(4), 0, null, null, null, key, categoryLabel(whole.category), overlay.resolve(whole.category, true))
    }
}
