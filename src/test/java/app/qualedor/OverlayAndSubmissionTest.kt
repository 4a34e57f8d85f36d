package app.qualedor

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import app.segments.SkipSegmentClient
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import segmentserver.SegmentServer
import tv.danmaku.bili.ui.video.VideoDetailActivity
import java.nio.file.Paths
import java.time.Duration

/** Markers, title label, submission and votes, as the module puts them into the host stand-in. */
@RunWith(RobolectricTestRunner::class)
class OverlayAndSubmissionTest {
    private val server = SegmentServer.start(Paths.get("stubs/server/sample-data.json")).pointModuleHere()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var entry: XposedInit
    private lateinit var activity: VideoDetailActivity
    private val video = "BV1xx411c7mD"
    private val user = "user-alpha-0123456789abcdef0123456789"

    @After
    fun stop() {
        server.close()
        HostFramework.clearHooks()
    }

    /** Loads the module as the framework does, with these module settings, and plays part 1001 (120 s). */
    private fun play(vararg settings: Pair<String, Any>) {
        entry = HostFramework.loadModule(app, null, *settings)
        waitFor { store().hookInstalled }
        val intent = Intent(app, VideoDetailActivity::class.java).putExtra("bvid", video).putExtra("aid", 170001L)
            .putExtra("cid", 1001L).putExtra("duration", 120_000).putExtra("title", "sample")
        activity = Robolectric.buildActivity(VideoDetailActivity::class.java, intent).setup().get()
        waitFor { store().segmentCache.containsKey(VideoKey(video, "1001")) && store().videoDurationMs > 0 }
    }

    private fun store() = entry.store!!

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        error("timed out; last toast: " + ShadowToast.getTextOfLatestToast())
    }

    private fun settings(vararg values: Pair<String, Boolean>) {
        val bundle = Bundle().apply { values.forEach { (key, value) -> putBoolean(key, value) } }
        app.sendBroadcast(Intent(XposedInit.UPDATE_SETTINGS).putExtra("settings", bundle))
        idle(100)
    }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(text: String) = views(dialog().window!!.decorView).first { it is TextView && it.text.toString() == text }.performClick()

    /** Opens the dialog through the player's submission button. */
    private fun openDialog() {
        views(activity.window.decorView).first { it is ImageView && it.contentDescription == "提交片段" }.performClick()
        idle()
    }

    /** Seeks the player and lets the module's position poll see it. */
    private fun seek(ms: Int) {
        activity.player.seekTo(ms, false)
        idle(300)
    }

    @Suppress("UNCHECKED_CAST")
    private fun markers(): List<Marker> {
        val overlay = activity.progress.overlay
        val group = overlay.javaClass.getDeclaredField("mOverlayViewGroup").apply { isAccessible = true }.get(overlay)
        val drawables = group.javaClass.getDeclaredField("mDrawables").apply { isAccessible = true }.get(group) as List<Any>
        return drawables.filterIsInstance<SegmentBarDrawable>().single().segments
    }

    @Test
    fun progressBarMarksEachSegmentInItsColourAndHidesWhenOff() {
        play("category_color_sponsor" to "#123456")
        idle(300)
        val sponsor = Marker(5_250f / 120_000, 20_000f / 120_000, 0xFF123456.toInt())
        val outro = Marker(60_500f / 120_000, 90_000f / 120_000, CategoryKeys.defaultColor("outro")!!)
        assertEquals(listOf(sponsor, outro), markers())
        settings("show_progress_markers" to false)
        assertEquals(emptyList<Marker>(), markers())
    }

    @Test
    fun titleShowsTheWholeVideoLabelUntilTheVideoChangesOrTheSettingIsOff() {
        play()
        waitFor { activity.title.compoundDrawablesRelative[0] is LabelBadgeDrawable }
        activity.title.text = "renamed"
        val span = (activity.title.text as Spanned).getSpans(0, activity.title.text.length, LabelSpan::class.java).single()
        assertEquals("赞助广告", span.label)
        assertNull(activity.title.compoundDrawablesRelative[0])
        settings("show_title_label" to false)
        assertEquals("renamed", activity.title.text.toString())
        assertTrue((activity.title.text as? Spanned)?.getSpans(0, 7, LabelSpan::class.java).isNullOrEmpty())
        settings("show_title_label" to true)
        waitFor { activity.title.compoundDrawablesRelative[0] is LabelBadgeDrawable }
        // Part 2002 holds a reversed range, which is no whole-video label.
        store().setVideo(VideoKey(video, "2002"))
        waitFor { store().specialSegments.containsKey(VideoKey(video, "2002")) }
        idle(100)
        assertNull(activity.title.compoundDrawablesRelative[0])
    }

    @Test
    fun markedRangeInReverseOrderIsSubmittedAndTheServerHoldsIt() {
        play("show_submission_button" to true, "user_id" to user)
        openDialog()
        seek(40_000)
        click("片段现在开始")
        seek(35_000)
        click("片段现在结束")
        views(dialog().window!!.decorView).filterIsInstance<Spinner>().single().setSelection(CategoryKeys.categories.indexOf("intro"))
        click("提交")
        waitFor { ShadowToast.showedToast("片段提交成功") }
        assertTrue(!dialog().isShowing)
        val held = (SkipSegmentClient.fetchSegments(video, "1001") as SegmentsSuccess).segments.single { it.category == "intro" }
        assertTrue(held.startMs in 35_000..36_000 && held.endMs in 40_000..41_000)
    }

    @Test
    fun submissionIsRefusedWithTheReason() {
        play("show_submission_button" to true, "user_id" to "short")
        openDialog()
        seek(50_000)
        click("片段现在开始")
        click("片段现在结束")
        click("提交")
        assertEquals("片段开始和结束时间不能相同", ShadowToast.getTextOfLatestToast())
        seek(55_000)
        click("片段现在结束")
        click("提交")
        waitFor { ShadowToast.showedToast("提交失败：请先在模块设置中填写至少 32 位的提交者 ID") }
        store().currentKey.set(null)
        click("提交")
        waitFor { ShadowToast.showedToast("提交失败：当前视频信息尚未就绪") }
        assertTrue(dialog().isShowing)
    }

    @Test
    fun segmentsTabListsRefreshesAndVotes() {
        play("user_id" to user, "show_submission_button" to true)
        openDialog()
        click("片段列表")
        click("刷新")
        waitFor { ShadowToast.showedToast("片段列表已刷新") }
        val all = views(dialog().window!!.decorView)
        assertTrue(all.any { it is TextView && it.text.toString() == "共 4 个片段" })
        val row = all.filterIsInstance<ViewGroup>().single { it.childCount == 4 && (it.getChildAt(1) as? TextView)?.text == "票数 7" }
        row.getChildAt(2).performClick()
        waitFor { (row.getChildAt(1) as TextView).text.toString() == "票数 8" }
        assertEquals(8, server.votes("seg-early"))
    }
}
