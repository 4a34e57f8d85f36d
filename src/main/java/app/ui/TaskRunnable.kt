package app.ui

import android.app.Activity
import android.os.Build
import androidx.appcompat.widget.Toolbar
import app.qualedor.ApiResponse
import app.qualedor.BadgeDefaults
import app.qualedor.Logger
import app.qualedor.SegmentStore
import app.qualedor.SnippetResultHandler
import app.qualedor.ThrottledPoster
import app.segments.SkipSegmentClient
import com.google.android.material.sidesheet.SideSheetBehavior
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One Runnable type serves many callbacks. kind selects the branch, and target must have the type
 * that branch casts to, or run() throws ClassCastException.
 */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
) : Runnable {

    constructor(action: () -> Unit) : this(4, action)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val controller = target as NoticeController

                controller.update(true)
            }

            1 -> {
                val fieldUpdater = target as DimenUtils

                val isShowing = fieldUpdater.anchor.isPopupShowing

                fieldUpdater.update(isShowing)
                fieldUpdater.lastShowing = isShowing
            }

            2 -> {
                val renderer = target as BadgeDefaults

                // Cleared before rendering, so it stays false even if render throws. Render
                // failures are only logged.
                renderer.ready = false

                runCatching {
                    renderer.render()
                }.onFailure { throwable ->
                    Logger.log("failed to render player UI markers", throwable)
                }
            }

            3 -> {
                // This branch always reports the fixed not-ready failure, whatever state the
                // handler is in.
                val error = ApiResponse("当前视频信息尚未就绪", false)

                (target as SnippetResultHandler).invoke(error)
            }

            4 -> {
                (target as () -> Unit).invoke()
            }

            5 -> {
                val deliverCount = target as SegmentStore

                // Cleared before notifying, so listeners already see running as false.
                deliverCount.running.set(false)

                // Iteration runs over a snapshot, so listeners may add or remove listeners without
                // ConcurrentModificationException. A throwing listener is logged and the rest
                // still run.
                for (listener in deliverCount.listeners as CopyOnWriteArraySet<() -> Unit>) {
                    runCatching {
                        listener.invoke()
                    }.onFailure { throwable ->
                        Logger.log("UI state listener failed", throwable)
                    }
                }
            }

            6 -> {
                val poster = target as ThrottledPoster

                // Cleared before posting. A failed post is logged and never escapes run().
                poster.pending = false

                runCatching {
                    poster.post()
                }.onFailure { throwable ->
                    Logger.log("failed to render submission button", throwable)
                }
            }

            7 -> {
                (target as e.g_2).invalidateOptionsMenu()
            }

            8 -> {
                e.f_2.a(target as e.f_2)
            }

            9 -> {
                val loader = target as androidx.emoji2.text.n_2

                synchronized(loader.e) {
                    // With no receiver to deliver to, nothing is loaded.
                    if (loader.i == null) return
                }

                // Any Throwable from loading, including the RuntimeExceptions thrown below, is
                // captured here and handed to F under the lock, followed by loader.a().
                val failure: Throwable = try {
                    val fontInfo = loader.b()
                    val resultCode = fontInfo.e

                    if (resultCode == 2) {
                        synchronized(loader.e) {}
                    }

                    // Any nonzero result code becomes a failure delivered through F.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }

                    // Each C.c_2.a call is paired with a C.c_2.b in a finally block, so the pairs
                    // stay balanced even when building throws.
                    val metadataRepo = try {
                        C.c_2.a("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")

                        val typeface = y.g_2.a.h(loader.b, arrayOf(fontInfo), 0)
                        val buffer = f.a_2.G(loader.b, fontInfo.a)

                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }

                        try {
                            C.c_2.a("EmojiCompat.MetadataRepo.create")
                            G0.L_2(typeface, L0.e_2.O(buffer))
                        } finally {
                            C.c_2.b()
                        }
                    } finally {
                        C.c_2.b()
                    }

                    // loader.i is read again under loader.e. If it became null while loading ran
                    // unlocked, the result is dropped, but loader.a() still runs.
                    synchronized(loader.e) {
                        loader.i?.I(metadataRepo)
                    }
                    loader.a()
                    return
                } catch (throwable: Throwable) {
                    throwable
                }

                synchronized(loader.e) {
                    loader.i?.F(failure)
                }
                loader.a()
            }

            10 -> {
                (target as com.google.android.material.timepicker.e_2).f()
            }

            11 -> {
                (target as Toolbar).m()
            }

            12 -> {
                val activity = target as Activity

                // A finishing activity is never recreated.
                if (!activity.isFinishing) {
                    val sdkInt = Build.VERSION.SDK_INT

                    if (sdkInt >= 28) {
                        activity.recreate()
                    } else {
                        // On 26 and 27 the reflected relaunch method is required. On other older
                        // levels, recreate() runs inside the same callback bracket instead.
                        val persist = sdkInt == 26 || sdkInt == 27
                        val relaunchMethod = ActivityRecreateHelper.method

                        // Relaunches through the activity thread where possible; any failure falls back to recreate()
                        if ((!persist || relaunchMethod != null) &&
                            (ActivityRecreateHelper.field1 != null || ActivityRecreateHelper.field2 != null)
                        ) {
                            try {
                                val mainThreadToken = ActivityRecreateHelper.mapA.get(activity)

                                // If either map has no entry for the activity, control falls
                                // through to the plain recreate() below.
                                if (mainThreadToken != null) {
                                    val activityHolder = ActivityRecreateHelper.mapB.get(activity)

                                    if (activityHolder != null) {
                                        val application = activity.application

                                        val callback = ActivityRecreateHelper.Callback(activity)

                                        // The callback is registered before relaunching. The
                                        // second task is posted in finally, so it is queued even
                                        // if the relaunch throws.
                                        application.registerActivityLifecycleCallbacks(callback)

                                        val handler = ActivityRecreateHelper.handler

                                        handler.post(
                                            ActivityRecreateHelper.Task(callback, mainThreadToken, 3)
                                        )

                                        try {
                                            if (persist) {
                                                relaunchMethod!!.invoke(
                                                    activityHolder,
                                                    mainThreadToken,
                                                    null,
                                                    null,
                                                    0,
                                                    false,
                                                    null,
                                                    null,
                                                    false,
                                                    false
                                                )
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            handler.post(
                                                ActivityRecreateHelper.Task(
                                                    application,
                                                    callback,
                                                    4
                                                )
                                            )
                                        }
                                        return
                                    }
                                }
                            } catch (ignored: Throwable) {
                            }
                        }

                        activity.recreate()
                    }
                }
            }

            else -> {
                val holder = target as SkipSegmentClient.Holder

                holder.flag = false

                val owner = holder.owner as SideSheetBehavior<*>

                val viewDragHelper = owner.i

                // Settling continues toward targetState while f() reports true. Otherwise a sheet
                // still in STATE_SETTLING is moved straight to targetState.
                if (viewDragHelper != null && viewDragHelper.f()) {
                    holder.continueSettling(holder.targetState)
                } else if (owner.h == SideSheetBehavior.STATE_SETTLING) {
                    owner.r(holder.targetState)
                }
            }
        }
    }

}
