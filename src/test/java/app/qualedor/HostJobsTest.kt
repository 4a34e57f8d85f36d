package app.qualedor

import android.app.Application
import android.content.Context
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
import org.robolectric.shadows.ShadowToast
import tv.danmaku.bili.ui.video.VideoDetailActivity
import tv.danmaku.biliplayerv2.service.toast.ToastService

/** The module as the framework loads it into the host stand-in, against the segment server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = startServer()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var entry: XposedInit
    private var hiddenClass: String? = null

    @After
    fun stop() {
        server.close()
        // Clearing hooks lets the next load start as a fresh host process.
        HostFramework.clearHooks()
    }

    /** The framework's part: xposed_init names the entry, which is called for the host and sees its Application start. */
    private fun load(vararg settings: Pair<String, Any>) {
        entry = HostFramework.loadModule(app, hiddenClass, *settings)
        idle()
        // Blocks until an empty task submitted after the startup work has completed, so the hook
        // assertion below sees its result.
        store().executor.submit {}.get()
        assertTrue(store().hookInstalled && store().notice?.binding != null)
    }

    private fun store() = entry.store!!

    /**
     * By default, playback waits until segments for VIDEO part "1001" are cached.
     */
    private fun play(story: Boolean = false, otherBuild: Boolean = false, loaded: () -> Boolean = { store().segmentCache.containsKey(VideoKey(VIDEO, "1001")) }): VideoDetailActivity {
        val activity = Robolectric.buildActivity(VideoDetailActivity::class.java, videoIntent(app, story, otherBuild)).setup().get()
        idleUntil(condition = loaded)
        return activity
    }

    @Test
    fun entryLoadsAndTheModuleAppsSettingsReachTheHost() {
        load("notify_found" to false, "min_duration" to "3000", "category_mode_outro" to "off")
        val copy = app.getSharedPreferences(XposedInit.HOST_PREFS, Context.MODE_PRIVATE)
        assertEquals("3000", copy.getString("min_duration", null))
        // The stored string "3000" reaches the host's snapshot as 3000 ms.
        assertEquals(3000, store().settings.minSegmentDurationMs)
        assertEquals(Category.OFF, store().settings.categories["outro"])
        assertTrue(!store().settings.notifyFound)
    }

    @Test
    fun skipSegmentIsSkippedWithNoticeAndCounted() {
        load()
        val activity = play()
        // After six seconds the segment has been passed, and about 14 s is counted as saved.
        idle(6_000)
        assertTrue(activity.player.currentPosition >= 20_000)
        assertEquals("已跳过：赞助广告（约 14 秒）", ShadowToast.getTextOfLatestToast())
        val stats = store().stats.readStats()!!
        assertEquals(1L, stats.skipCount)
        assertTrue(stats.savedMs in 14_000L..15_000L)
        // The next start of the host reports its totals to the module app.
        HostFramework.clearHooks()
        // A second start of the host sends its totals with the settings request, and the module's
        // preferences then hold 1.
        load()
        assertEquals(1L, app.getSharedPreferences("com.calrador.bilisponsorskip_preferences", Context.MODE_PRIVATE).getLong("local_skip_count", 0))
    }

    @Test
    fun offModeAndShortSegmentsAreNotSkipped() {
        // A 20 000 ms minimum leaves out shorter segments, and the outro category is turned off.
        load("min_duration" to "20000", "category_mode_outro" to "off")
        val activity = play()
        idle(6_000)
        assertTrue(activity.player.currentPosition < 20_000)
        activity.player.seekTo(60_000, false)
        idle(2_000)
        // Two seconds after a seek to 60 000 the position is about 62 000, so nothing was skipped.
        assertTrue(activity.player.currentPosition in 61_000..63_000)
        assertNull(store().stats.readStats())
    }

    @Test
    fun seekIntoASkipSegmentPlaysItWithSkipOnSeekOff() {
        load("skip_on_seek" to false)
        val activity = play()
        idle(500)
        activity.player.seekTo(10_000, false)
        idle(2_000)
        // After seeking to 10 000 the position moves on normally, so the segment is not skipped.
        assertTrue(activity.player.currentPosition in 11_000..13_000)
    }

    @Test
    fun manualSegmentShowsANoticeWhoseActionSkipsIt() {
        load("category_mode_sponsor" to "off")
        val activity = play()
        activity.player.seekTo(60_000, false)
        idle(1_500)
        val shown = (activity.getToastService() as ToastService).shown()
        assertEquals(1, shown.size)
        shown.values.single().performClick()
        idle(500)
        // The click moves playback past the segment, to 90 000 or later.
        assertTrue(activity.player.currentPosition >= 90_000)
        // The toast names the segment's category and its whole seconds.
        val toast = ShadowToast.getTextOfLatestToast()
        assertTrue(toast.contains(categoryLabel("outro")) && toast.contains("29"))
        assertTrue(shown.isEmpty())
    }

    @Test
    fun playerIsFoundByScanningWhenTheKnownClassIsMissing() {
        // With this class hidden, the player must be found by scanning.
        hiddenClass = "Nk1.S"
        load()
        val activity = play(otherBuild = true)
        idle(6_000)
        assertTrue(activity.player.currentPosition >= 20_000)
    }

    @Test
    fun storyVideoIsFollowedAndSkipped() {
        load()
        val activity = play(story = true)
        // The story video is tracked as current before any time passes.
        assertEquals(VideoKey(VIDEO, "1001"), store().currentKey.get())
        idle(6_000)
        assertTrue(activity.player.currentPosition >= 20_000)
    }

    @Test
    fun serverErrorShowsTheFetchFailureNotice() {
        // No title label, whose fetch could take the failure instead.
        load("notify_fetch_failure" to true, "show_title_label" to false)
        // Only the next request fails; play waits until the failure toast appears.
        server.failNext(500, "down")
        play { ShadowToast.showedToast("片段获取失败：server returned HTTP 500") }
        // The same video reported again (the host's next play-view request, or played again) fetches again.
        play()
    }

}
