// Host start command: under Robolectric, does the hooking framework's part (loads the module named in assets/xposed_init into the host stand-in), plays videos whose segments the server stand-in holds, and prints what the module did.
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Looper
import android.text.Spanned
import android.view.View
import app.qualedor.SegmentBarDrawable
import hostframework.HostFramework
import java.nio.file.Paths
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import segmentserver.SegmentServer
import tv.danmaku.bili.BiliApplication
import tv.danmaku.bili.ui.preference.BiliPreferencesActivity
import tv.danmaku.bili.ui.video.VideoDetailActivity
import tv.danmaku.biliplayerv2.service.toast.ToastService

@RunWith(RobolectricTestRunner::class)
@Config(application = BiliApplication::class)
class HostRun {
    private var logsSeen = 0
    private var toastsSeen = 0

    @Test
    fun run() {
        val otherBuild = System.getProperty("host.dexkit") == "true"
        val server = SegmentServer.start(Paths.get(System.getProperty("host.data", "stubs/server/sample-data.json"))).pointModuleHere()
        val app = RuntimeEnvironment.getApplication()
        say("framework: loading module ${HostFramework.xposedInit(app).trim()} into tv.danmaku.bili${if (otherBuild) " (build without Nk1.S)" else ""}")
        // `-Dhost.dexkit=true`: a host build without the known player class, which the module finds by scanning.
        HostFramework.loadModule(app, "Nk1.S".takeIf { otherBuild })
        idle(1000)

        say("host: playing BV1xx411c7mD part 1001 (120 s)")
        val video = Robolectric.buildActivity(VideoDetailActivity::class.java, intent("BV1xx411c7mD", 1001, 120_000, false, otherBuild)).setup()
        val activity = video.get()
        play(activity, 440)
        say("host: position ${activity.player.currentPosition} ms of ${activity.player.duration} ms")
        val title = activity.title
        say("title: \"${title.text}\" with ${title.compoundDrawables.filterNotNull().joinToString { it.javaClass.simpleName }}" +
            ((title.text as? Spanned)?.let { " spans " + it.getSpans(0, it.length, Any::class.java).joinToString { span -> span.javaClass.simpleName } } ?: ""))
        overlayDrawables(activity.progress).forEach { say("progress bar marks (${it.javaClass.simpleName}): ${(it as? SegmentBarDrawable)?.segments}") }

        say("host: opening the settings screen")
        val settings = Robolectric.buildActivity(BiliPreferencesActivity::class.java).setup().get()
        idle(500)
        say("settings rows: ${rows(settings.window.decorView).joinToString(" | ")}")
        video.pause().stop().destroy()

        say("host: story feed plays BV1xx411c7mD part 2002 (30 s)")
        val story = Robolectric.buildActivity(VideoDetailActivity::class.java, intent("BV1xx411c7mD", 2002, 30_000, true, otherBuild)).setup()
        play(story.get(), 40)
        say("host: story position ${story.get().player.currentPosition} ms")
        story.pause().stop().destroy()
        idle(500)
        server.close()
    }

    /** Plays [steps] quarter seconds; the viewer takes the action of a notice that has been on screen for 2 s. */
    private fun play(activity: VideoDetailActivity, steps: Int) = repeat(steps) { step ->
        idle(250)
        (activity.toastService as? ToastService)?.shown()?.values?.firstOrNull()?.takeIf { step % 8 == 7 }?.performClick()
    }

    private fun intent(bvid: String, cid: Long, duration: Int, story: Boolean, otherBuild: Boolean) =
        Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity::class.java)
            .putExtra("bvid", bvid).putExtra("aid", 170001L).putExtra("cid", cid).putExtra("duration", duration)
            .putExtra("title", "示例视频 $bvid").putExtra("story", story).putExtra("otherBuild", otherBuild)

    /** Lets [ms] of host time pass (network replies arrive on their own threads) and prints the module's log and toasts. */
    private fun idle(ms: Long) {
        Thread.sleep(15)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        val logs = ShadowLog.getLogs()
        logs.drop(logsSeen).filter { it.tag == "BiliSponsorSkip" || (it.tag in setOf("host", "Xposed") && it.type >= android.util.Log.INFO) }
            .forEach { say("${it.tag}: ${it.msg}${it.throwable?.let { t -> " ($t)" } ?: ""}") }
        logsSeen = logs.size
        if (ShadowToast.shownToastCount() > toastsSeen) say("toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsSeen = ShadowToast.shownToastCount()
    }

    private fun say(text: String) = println("[host-run] $text")

    private fun rows(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Suppress("UNCHECKED_CAST")
    private fun overlayDrawables(view: View): List<Drawable> = runCatching {
        val group = view.overlay.javaClass.getDeclaredField("mOverlayViewGroup").apply { isAccessible = true }.get(view.overlay)
        group.javaClass.getDeclaredField("mDrawables").apply { isAccessible = true }.get(group) as List<Drawable>
    }.getOrDefault(emptyList())
}
