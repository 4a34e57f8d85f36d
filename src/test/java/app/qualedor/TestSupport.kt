package app.qualedor

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import segmentserver.SegmentServer
import tv.danmaku.bili.ui.video.VideoDetailActivity
import java.nio.file.Paths
import java.time.Duration

/** What the Robolectric tests share: the sample data's video and user, the server stand-in, the main looper, views. */
const val VIDEO = "BV1xx411c7mD"
const val USER_ID = "user-alpha-0123456789abcdef0123456789"

fun startServer(): SegmentServer = SegmentServer.start(Paths.get("stubs/server/sample-data.json")).pointModuleHere()

/** The host's video screen playing part 1001 (120 s) of [VIDEO]. */
fun videoIntent(app: Application, story: Boolean = false, otherBuild: Boolean = false): Intent =
    Intent(app, VideoDetailActivity::class.java).putExtra("bvid", VIDEO).putExtra("aid", 170001L).putExtra("cid", 1001L)
        .putExtra("duration", 120_000).putExtra("title", "sample").putExtra("story", story).putExtra("otherBuild", otherBuild)

/** Moves the main looper's clock by [ms] and runs what is due. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles [step] ms at a time, 20 ms of real time apart (replies arrive on other threads), until [condition] holds. */
fun idleUntil(step: Long = 0, condition: () -> Boolean) {
    repeat(1000) {
        idle(step)
        if (condition()) return
        Thread.sleep(20)
    }
    error("timed out; last toast: " + ShadowToast.getTextOfLatestToast())
}

fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

inline fun <reified T> views(root: View) = allViews(root).filterIsInstance<T>()

inline fun <reified T> views(dialog: Dialog) = views<T>(dialog.window!!.decorView)
