/*
 * TaskRunnable is one Runnable whose run() switches on `kind` and casts `target` to the type that
 * kind needs. Kinds 0 to 12 each have a branch, and any other kind falls through to a side-sheet
 * settling step. Several branches clear a `posted` flag on the target before running its work.
 * Render, post and listener calls are wrapped in runCatching so that their failures are logged
 * instead of thrown. Kind 9 loads emoji font metadata and reports the result through the loader's
 * callback under the loader's lock, then calls cleanUp.
 */
package app.ui

import android.app.Activity
import android.os.Build
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.os.TraceCompat
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.MetadataRepo
import loading.FontRequestLoader
import app.qualedor.RetryableFailure
import app.qualedor.OverlayController
import app.qualedor.Logger
import app.qualedor.NoticeController
import app.qualedor.SegmentStore
import app.qualedor.SnippetResultHandler
import app.qualedor.SnippetHelper
import app.segments.SkipSegmentClient
import com.google.android.material.sidesheet.SideSheetBehavior
import java.util.concurrent.CopyOnWriteArraySet

/**
 * If target's type does not match the branch for kind, run() throws a ClassCastException.
 */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
) : Runnable {

    /**
     * Uses kind 4, which just invokes the lambda.
     */
    constructor(action: () -> Unit) : this(4, action)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val controller = target as NoticeController

                controller.update(true)
            }

            1 -> {
                val endIcon = target as DropdownEndIcon

                // The current popup state goes to update and is then stored, so lastShowing holds
                // the state seen by this run.
                val isShowing = endIcon.anchor.isPopupShowing

                endIcon.update(isShowing)
                endIcon.lastShowing = isShowing
            }

            2 -> {
                val renderer = target as OverlayController

                // The flag is cleared before rendering, so it is false even when render throws.
                renderer.updatePosted = false

                runCatching {
                    renderer.render()
                }.onFailure { throwable ->
                    Logger.log("failed to render player UI markers", throwable)
                }
            }

            3 -> {
                // The second argument, false, is passed straight to the RetryableFailure
                // constructor, and the error is handed to the handler.
                val error = RetryableFailure("当前视频信息尚未就绪", false)

                (target as SnippetResultHandler).invoke(error)
            }

            4 -> {
                (target as () -> Unit).invoke()
            }

            5 -> {
                val store = target as SegmentStore

                // running is set to false before any listener fires, so every listener sees the
                // store as stopped.
                store.running.set(false)

                // Iterating a CopyOnWriteArraySet uses a snapshot, so listeners added or removed
                // during this loop do not change this pass.
                for (listener in store.listeners as CopyOnWriteArraySet<() -> Unit>) {
                    // A failing listener is only logged, and the remaining listeners still run.
                    runCatching {
                        listener.invoke()
                    }.onFailure { throwable ->
                        Logger.log("UI state listener failed", throwable)
                    }
                }
            }

            6 -> {
                val helper = target as SnippetHelper

                // As in kind 2, the flag is reset before post, so it stays false even if post
                // throws.
                helper.posted = false

                runCatching {
                    helper.post()
                }.onFailure { throwable ->
                    Logger.log("failed to render submission button", throwable)
                }
            }

            // Kinds 7 and 8 do the same thing, one through an activity and one through a delegate.
            7 -> {
                (target as androidx.appcompat.app.AppCompatActivity).invalidateOptionsMenu()
            }

            8 -> {
                (target as androidx.appcompat.app.AppCompatDelegate).invalidateOptionsMenu()
            }

            9 -> {
                val loader = target as FontRequestLoader

                synchronized(loader.lock) {
                    // This return leaves run() altogether, so when the callback is already gone
                    // nothing is fetched and cleanUp is not called.
                    if (loader.callback == null) return
                }

                // Any Throwable from loading, including the RuntimeExceptions thrown below, is
                // captured here and handed to onFailed under the lock, followed by loader.cleanUp().
                val failure: Throwable = try {
                    val fontInfo = loader.fetchFontInfo()
                    val resultCode = fontInfo.resultCode

                    if (resultCode == FontsContractCompat.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized(loader.lock) {}
                    }

                    // Any nonzero result code becomes a failure delivered through onFailed.
                    if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }

                    // Each beginSection call is paired with an endSection in a finally block, so the pairs
                    // stay balanced even when building throws.
                    val metadataRepo = try {
                        TraceCompat.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")

                        // Both buildTypeface and the memory-mapped file must succeed. If either is
                        // null, the load fails.
                        val typeface = FontsContractCompat.buildTypeface(loader.context, null, arrayOf(fontInfo))
                        val buffer = TypefaceCompatUtil.mmap(loader.context, null, fontInfo.uri)

                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }

                        try {
                            TraceCompat.beginSection("EmojiCompat.MetadataRepo.create")
                            // This is the last expression of the try, so the created repo becomes
                            // metadataRepo.
                            MetadataRepo.create(typeface, buffer)
                        } finally {
                            TraceCompat.endSection()
                        }
                    } finally {
                        TraceCompat.endSection()
                    }

                    // loader.callback is read again under loader.lock. If it became null while loading ran
                    // unlocked, the result is dropped, but loader.cleanUp() still runs.
                    synchronized(loader.lock) {
                        loader.callback?.onLoaded(metadataRepo)
                    }
                    loader.cleanUp()
                    // Returning here skips the onFailed path below.
                    return
                } catch (throwable: Throwable) {
                    // The caught throwable becomes the value of the whole try expression, assigned
                    // to failure.
                    throwable
                }

                synchronized(loader.lock) {
                    // onFailed is skipped if the callback has become null, but cleanUp still runs.
                    loader.callback?.onFailed(failure)
                }
                loader.cleanUp()
            }

            10 -> {
                com.google.android.material.timepicker.updateRadialLayout(target as android.view.View)
            }

            11 -> {
                (target as Toolbar).showOverflowMenu()
            }

            12 -> {
                val activity = target as Activity

                // An activity that is already finishing is left alone.
                if (!activity.isFinishing) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        // Older levels relaunch through core's activity recreator, falling back to recreate().
                        ActivityCompat.recreate(activity)
                    }
                }
            }

            else -> {
                // Any kind outside 0 to 12 reaches this branch, so target must then be a Holder.
                val holder = target as SkipSegmentClient.Holder

                // posted is cleared first, before the settling check.
                holder.posted = false

                // This cast runs on every pass, even when only the drag helper path is taken.
                val owner = holder.owner as SideSheetBehavior<*>

                val viewDragHelper = holder.dragHelper

                // Settling continues toward targetState while continueSettling(true) reports true. Otherwise a sheet
                // still in STATE_SETTLING is moved straight to targetState.
                if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
                    // While the drag helper reports more movement, settling continues toward the
                    // same targetState.
                    holder.continueSettling(holder.targetState)
                } else if (owner.state == SideSheetBehavior.STATE_SETTLING) {
                    owner.state = holder.targetState
                }
            }
        }
    }

}
