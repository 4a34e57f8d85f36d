/*
 * Checks what the module puts into the host's video screen: progress-bar markers, the whole-video
 * title label, the submission dialog and segment votes. Each test first calls play. It loads the
 * module through HostFramework with the given settings and waits for the hook. It then builds the
 * VideoDetailActivity and waits until part 1001's segments and duration are known. Every later
 * helper reads that activity or the module's store. Settings changes arrive as a broadcast.
 * Replies come from other threads, so each UI step is followed by idling the main looper or
 * polling with idleUntil. After each test the server is closed and the hooks are cleared.
 */
package app.qualedor

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.danmaku.bili.ui.video.VideoDetailActivity

/** Markers, title label, submission and votes, as the module puts them into the host stand-in. */
@RunWith(RobolectricTestRunner::class)
class OverlayAndSubmissionTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own SegmentServer, and stop
     * closes it.
     */
    private val server = startServer()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var entry: XposedInit
    private lateinit var activity: VideoDetailActivity

    @After
    fun stop() {
        server.close()
        HostFramework.clearHooks()
    }

    /** Loads the module as the framework does, with these module settings, and plays part 1001 (120 s). */
    private fun play(vararg settings: Pair<String, Any>) {
        entry = HostFramework.loadModule(app, null, *settings)
        // The hook must be in place before the activity is built on the next line, so that the
        // module sees that activity being created.
        idleUntil { store().hookInstalled }
        activity = Robolectric.buildActivity(VideoDetailActivity::class.java, videoIntent(app)).setup().get()
        // Marker positions are fractions of the duration, so the test waits for a known duration
        // as well as for the cached segments.
        idleUntil { store().segmentCache.containsKey(VideoKey(VIDEO, "1001")) && store().videoDurationMs > 0 }
    }

    /**
     * Throws a NullPointerException if it is called before play has loaded the module.
     */
    private fun store() = entry.store!!

    private fun settings(vararg values: Pair<String, Boolean>) {
        // Only boolean values can be sent; they go as one bundle under the "settings" extra, and
        // the 100 ms idle lets the module apply them.
        val bundle = Bundle().apply { values.forEach { (key, value) -> putBoolean(key, value) } }
        app.sendBroadcast(Intent(XposedInit.UPDATE_SETTINGS).putExtra("settings", bundle))
        idle(100)
    }

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Matches the whole text exactly in the latest dialog; first throws NoSuchElementException
     * when no view matches.
     */
    private fun click(text: String) = views<TextView>(dialog()).first { it.text.toString() == text }.performClick()

    /** Opens the dialog through the player's submission button. */
    private fun openDialog() {
        // Finds the button by its content description anywhere under the decor view; first throws
        // if the button is absent.
        views<ImageView>(activity.window.decorView).first { it.contentDescription == "提交片段" }.performClick()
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
        // ViewOverlay has no public way to list its drawables, so its private fields are read by
        // reflection.
        val group = overlay.javaClass.getDeclaredField("mOverlayViewGroup").apply { isAccessible = true }.get(overlay)
        val drawables = group.javaClass.getDeclaredField("mDrawables").apply { isAccessible = true }.get(group) as List<Any>
        // single throws unless exactly one SegmentBarDrawable is in the overlay, so the drawable
        // must stay even when it has no segments.
        return drawables.filterIsInstance<SegmentBarDrawable>().single().segments
    }

    @Test
    fun progressBarMarksEachSegmentInItsColourAndHidesWhenOff() {
        play("category_color_sponsor" to "#123456")
        idle(300)
        // 5250 to 20000 ms over the 120000 ms part gives about 0.044 to 0.167, drawn in the colour
        // set by category_color_sponsor as an opaque ARGB int.
        val sponsor = Marker(5_250f / 120_000, 20_000f / 120_000, 0xFF123456.toInt())
        // Only the sponsor colour was set, so outro keeps its default colour; 60500 to 90000 ms
        // gives about 0.504 to 0.75.
        val outro = Marker(60_500f / 120_000, 90_000f / 120_000, CategoryKeys.defaultColor("outro")!!)
        // List equality checks both markers and their order by start.
        assertEquals(listOf(sponsor, outro), markers())
        settings("show_progress_markers" to false)
        // With the setting off, the drawable remains but holds no segments; otherwise markers()
        // would throw.
        assertEquals(emptyList<Marker>(), markers())
    }

    @Test
    fun titleShowsTheWholeVideoLabelUntilTheVideoChangesOrTheSettingIsOff() {
        play()
        idleUntil { activity.title.compoundDrawablesRelative[0] is LabelBadgeDrawable }
        // Once the host renames the title, the label is expected inside the new text as one
        // LabelSpan, and the start drawable is gone.
        activity.title.text = "renamed"
        val span = (activity.title.text as Spanned).getSpans(0, activity.title.text.length, LabelSpan::class.java).single()
        assertEquals("赞助广告", span.label)
        assertNull(activity.title.compoundDrawablesRelative[0])
        settings("show_title_label" to false)
        assertEquals("renamed", activity.title.text.toString())
        // 7 is the length of "renamed"; the as? cast lets plain, non-Spanned text pass as well.
        assertTrue((activity.title.text as? Spanned)?.getSpans(0, 7, LabelSpan::class.java).isNullOrEmpty())
        settings("show_title_label" to true)
        idleUntil { activity.title.compoundDrawablesRelative[0] is LabelBadgeDrawable }
        // Part 2002 holds a reversed range, which is no whole-video label.
        store().setVideo(VideoKey(VIDEO, "2002"))
        // The wait only shows that the fetch for 2002 has finished; the extra 100 ms lets the
        // title update that follows it run.
        idleUntil { store().specialSegments.containsKey(VideoKey(VIDEO, "2002")) }
        idle(100)
        assertNull(activity.title.compoundDrawablesRelative[0])
    }

    @Test
    fun markedRangeInReverseOrderIsSubmittedAndTheServerHoldsIt() {
        play("show_submission_button" to true, "user_id" to USER_ID)
        openDialog()
        // The start is marked at 40 s and the end at 35 s, so the module has to order the two
        // points before submitting.
        seek(40_000)
        click("片段现在开始")
        seek(35_000)
        click("片段现在结束")
        // Picks intro by its index in CategoryKeys.categories, which assumes the spinner lists
        // categories in that order.
        views<Spinner>(dialog()).single().setSelection(CategoryKeys.categories.indexOf("intro"))
        click("提交")
        idleUntil { ShadowToast.showedToast("片段提交成功") }
        assertTrue(!dialog().isShowing)
        // Fetching again from the same server shows the range was stored; single fails if there is
        // no intro segment or more than one.
        val held = (SkipSegmentClient.fetchSegments(VIDEO, "1001") as SegmentsSuccess).segments.single { it.category == "intro" }
        // Each end may be up to 1000 ms above the marked point, because positions come from the
        // polled player.
        assertTrue(held.startMs in 35_000..36_000 && held.endMs in 40_000..41_000)
    }

    @Test
    fun submissionIsRefusedWithTheReason() {
        // "short" is shorter than the 32-character minimum named in the later toast.
        play("show_submission_button" to true, "user_id" to "short")
        openDialog()
        seek(50_000)
        click("片段现在开始")
        click("片段现在结束")
        click("提交")
        // Equal start and end are refused with no request, so the toast is already there without
        // idling.
        assertEquals("片段开始和结束时间不能相同", ShadowToast.getTextOfLatestToast())
        seek(55_000)
        click("片段现在结束")
        click("提交")
        // With a real 50–55 s range, the next check is the ID length, and that refusal only
        // arrives after idling.
        idleUntil { ShadowToast.showedToast("提交失败：请先在模块设置中填写至少 32 位的提交者 ID") }
        // With no current video key the module refuses again, and after all three refusals the
        // dialog is still open.
        store().currentKey.set(null)
        click("提交")
        idleUntil { ShadowToast.showedToast("提交失败：当前视频信息尚未就绪") }
        assertTrue(dialog().isShowing)
    }

    @Test
    fun segmentsTabListsRefreshesAndVotes() {
        play("user_id" to USER_ID, "show_submission_button" to true)
        openDialog()
        click("片段列表")
        click("刷新")
        idleUntil { ShadowToast.showedToast("片段列表已刷新") }
        // The count of 4 matches the four entries fetchSpecialSegments returns for part 1001, not
        // the two skip segments.
        assertTrue(views<TextView>(dialog()).any { it.text.toString() == "共 4 个片段" })
        // A row has four children: the second shows the vote count, and the third is tapped to
        // vote.
        val row = views<ViewGroup>(dialog()).single { it.childCount == 4 && (it.getChildAt(1) as? TextView)?.text == "票数 7" }
        row.getChildAt(2).performClick()
        idleUntil { (row.getChildAt(1) as TextView).text.toString() == "票数 8" }
        // The server now counts 8 for seg-early, which shows that the row with 7 votes was that
        // segment.
        assertEquals(8, server.votes("seg-early"))
    }
}
