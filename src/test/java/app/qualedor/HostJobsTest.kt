package app.qualedor

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.util.categoryLabel
import com.calrador.bilisponsorskip.XposedInit
import hostframework.HostFramework
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import segmentserver.SegmentServer
import tv.danmaku.bili.ui.video.VideoDetailActivity
import tv.danmaku.biliplayerv2.service.toast.ToastService
import java.nio.file.Paths
import java.time.Duration

/** The module as the framework loads it into the host stand-in, against the segment server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    private val server = SegmentServer.start(Paths.get("stubs/server/sample-data.json")).pointModuleHere()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var entry: XposedInit
    private val video = "BV1xx411c7mD"
    private var hiddenClass: String? = null

    @After
    fun stop() {
        server.close()
        HostFramework.clearHooks()
    }

    /** The framework's part: xposed_init names the entry, which is called for the host and sees its Application start. */
    private fun load(vararg settings: Pair<String, Any>) {
        entry = HostFramework.loadModule(app, hiddenClass, *settings)
        shadowOf(Looper.getMainLooper()).idle()
        store().executor.submit {}.get()
        assertTrue(store().hookInstalled && store().notice?.binding != null)
    }

    private fun store() = entry.store!!

    private fun waitFor(condition: () -> Boolean) {
        // Polls a fixed number of times, 20 ms apart: the fetch runs on the store's executor, and the
        // condition may idle the main looper to let its result through.
        repeat(1000) {
            if (condition()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    private fun play(story: Boolean = false, otherBuild: Boolean = false, loaded: () -> Boolean = { store().segmentCache.containsKey(VideoKey(video, "1001")) }): VideoDetailActivity {
        val intent = Intent(app, VideoDetailActivity::class.java).putExtra("bvid", video).putExtra("aid", 170001L)
            .putExtra("cid", 1001L).putExtra("duration", 120_000).putExtra("title", "sample").putExtra("story", story)
            .putExtra("otherBuild", otherBuild)
        val activity = Robolectric.buildActivity(VideoDetailActivity::class.java, intent).setup().get()
        waitFor { shadowOf(Looper.getMainLooper()).idle(); loaded() }
        return activity
    }

    private fun playFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun entryLoadsAndTheModuleAppsSettingsReachTheHost() {
        load("notify_found" to false, "min_duration" to "3000", "category_mode_outro" to "off")
        val copy = app.getSharedPreferences(XposedInit.HOST_PREFS, Context.MODE_PRIVATE)
        assertEquals("3000", copy.getString("min_duration", null))
        assertEquals(3000, store().settings.minSegmentDurationMs)
        assertEquals(Category.OFF, store().settings.categories["outro"])
        assertTrue(!store().settings.notifyFound)
    }

    @Test
    fun skipSegmentIsSkippedWithNoticeAndCounted() {
        load()
        val activity = play()
        playFor(6_000)
        assertTrue(activity.player.currentPosition >= 20_000)
        assertEquals("已跳过：赞助广告（约 14 秒）", ShadowToast.getTextOfLatestToast())
        val stats = store().stats.readStats()!!
        assertEquals(1L, stats.skipCount)
        assertTrue(stats.savedMs in 14_000L..15_000L)
        // The next start of the host reports its totals to the module app.
        HostFramework.clearHooks()
        load()
        assertEquals(1L, app.getSharedPreferences("com.calrador.bilisponsorskip_preferences", Context.MODE_PRIVATE).getLong("local_skip_count", 0))
    }

    @Test
    fun offModeAndShortSegmentsAreNotSkipped() {
        load("min_duration" to "20000", "category_mode_outro" to "off")
        val activity = play()
        playFor(6_000)
        assertTrue(activity.player.currentPosition < 20_000)
        activity.player.seekTo(60_000, false)
        playFor(2_000)
        assertTrue(activity.player.currentPosition in 61_000..63_000)
        assertNull(store().stats.readStats())
    }

    @Test
    fun seekIntoASkipSegmentPlaysItWithSkipOnSeekOff() {
        load("skip_on_seek" to false)
        val activity = play()
        playFor(500)
        activity.player.seekTo(10_000, false)
        playFor(2_000)
        assertTrue(activity.player.currentPosition in 11_000..13_000)
    }

    @Test
    fun manualSegmentShowsANoticeWhoseActionSkipsIt() {
        load("category_mode_sponsor" to "off")
        val activity = play()
        activity.player.seekTo(60_000, false)
        playFor(1_500)
        val shown = (activity.getToastService() as ToastService).shown()
        assertEquals(1, shown.size)
        shown.values.single().performClick()
        playFor(500)
        assertTrue(activity.player.currentPosition >= 90_000)
        // The toast names the segment's category and its whole seconds.
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast.contains(categoryLabel("outro")) && toast.contains("29"))
        assertTrue(shown.isEmpty())
    }

    @Test
    fun playerIsFoundByScanningWhenTheKnownClassIsMissing() {
        hiddenClass = "Nk1.S"
        load()
        val activity = play(otherBuild = true)
        playFor(6_000)
        assertTrue(activity.player.currentPosition >= 20_000)
    }

    @Test
    fun storyVideoIsFollowedAndSkipped() {
        load()
        val activity = play(story = true)
        assertEquals(VideoKey(video, "1001"), store().currentKey.get())
        playFor(6_000)
        assertTrue(activity.player.currentPosition >= 20_000)
    }

    @Test
    fun serverErrorShowsTheFetchFailureNotice() {
        // No title label, whose fetch could take the failure instead.
        load("notify_fetch_failure" to true, "show_title_label" to false)
        server.failNext(500, "down")
        play { ShadowToast.getTextOfLatestToast() == "片段获取失败：server returned HTTP 500" }
        assertTrue(store().segmentCache.isEmpty() && store().loadedKeys.isEmpty())
        // The same video played again fetches again.
        play()
    }

}
