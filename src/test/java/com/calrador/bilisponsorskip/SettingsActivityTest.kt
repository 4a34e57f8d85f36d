/*
 * Drives the module's own settings screen in Robolectric against a local SegmentServer. It covers
 * row summaries, the category dialog with its colour picker, username and user ID edits, the data
 * section's fetch action, the version row, donations, and the receiver that exchanges settings
 * with the host. Each test calls open, which seeds user_id unless given null. open then builds the
 * activity and, when release is true, polls until the fragment has no pending update and the
 * version summary is Spanned. Rows are reached through row, which scrolls first so that a view
 * holder exists. Dialogs are taken as the latest shown.
 */
package com.calrador.bilisponsorskip

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import app.qualedor.CategoryKeys
import app.qualedor.ColorPickerView
import app.qualedor.IdGenerator
import app.qualedor.ModeLabels
import app.qualedor.USER_ID
import app.qualedor.idle
import app.qualedor.idleUntil
import app.qualedor.startServer
import app.qualedor.views
import app.segments.SkipSegmentClient
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These are the same default preferences the screen reads and writes, so tests seed and check
     * values here.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val server = startServer()
    /**
     * Set by open; a test that destroys the screen itself sets it to null so that stop does not
     * tear it down a second time.
     */
    private var screen: ActivityController<SettingsActivity>? = null

    /** The user leaves the screen. */
    @After
    fun stop() {
        // The ?. calls skip teardown when no screen was opened or it was already destroyed.
        screen?.pause()?.stop()?.destroy()
        idle(100)
        server.close()
    }

    @Test
    fun screenListsEveryRowWithItsSummaryAndFollowsChanges() {
        val f = open()
        // Every boolean key, every category's mode key and the fixed rows must have a non-blank
        // summary; the key is the failure message.
        val keys = CategoryKeys.booleanKeys + CategoryKeys.categories.map(CategoryKeys::modeKey) +
            listOf("min_duration", "username", "user_id", "remote_stats", "local_stats", "version", "donation")
        keys.forEach { assertFalse(it, f.findPreference<Preference>(it)!!.summary.isNullOrBlank()) }
        assertEquals("数据展示", f.dataCategory.title)
        // Tapping the row turns enabled off, which is checked both in the preferences and in the
        // summary.
        row(f, f.findPreference("enabled")!!).performClick()
        idle(100)
        assertFalse(prefs.getBoolean("enabled", true))
        assertTrue(f.findPreference<Preference>("enabled")!!.summary!!.startsWith("已停用"))
    }

    @Test
    fun categoryDialogSavesModeAndHexColourAndRestoreDefaultClearsIt() {
        val f = open()
        val row = f.findPreference<Preference>(CategoryKeys.modeKey("sponsor"))!!
        // pickColour leaves the category dialog open with the hex dialog on top; radio index 1
        // stores "manual".
        val dialog = pickColour(row)
        views<RadioButton>(dialog)[1].isChecked = true
        val hex = latest()
        views<TextInputEditText>(hex).single().setText("#123456")
        click(hex, DialogInterface.BUTTON_POSITIVE)
        assertFalse(hex.isShowing)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals("manual", prefs.getString(CategoryKeys.modeKey("sponsor"), null))
        assertEquals("#123456", prefs.getString(CategoryKeys.colorKey("sponsor"), null))
        // The summary begins with the mode label, then the colour, then a separator before more
        // text.
        assertTrue(row.summary!!.startsWith("手动跳过 · #123456；"))
        CategoryKeys.categories.forEach {
            val mode = if (it == "sponsor") "manual" else CategoryKeys.defaultValue(it)
            // Every other category keeps its default; the expected label comes from parsing the
            // mode string to a Category and indexing ModeLabels by its ordinal.
            val label = ModeLabels.labels[SkipSegmentClient.parseMode(mode, CategoryKeys.defaultMode(it)).ordinal]
            assertTrue(it, f.findPreference<Preference>(CategoryKeys.modeKey(it))!!.summary!!.startsWith(label))
        }

        val again = pickColour(row)
        // The hex dialog's neutral button clears the stored colour, and the summary then reads as
        // the default colour.
        click(latest(), DialogInterface.BUTTON_NEUTRAL)
        click(again, DialogInterface.BUTTON_POSITIVE)
        assertEquals("", prefs.getString(CategoryKeys.colorKey("sponsor"), null))
        assertTrue(row.summary!!.startsWith("手动跳过 · 默认颜色；"))
    }

    @Test
    fun usernameReachesTheServerAndARefusedOneIsPutBack() {
        val f = open()
        val name = f.findPreference<EditTextPreference>("username")!!
        edit(f, "username", "beta")
        // idleUntil(100) moves the looper clock by 100 ms each round; exactly one toast must have
        // been shown.
        idleUntil(100) { server.username(USER_ID) == "beta" && name.summary == "beta" && ShadowToast.shownToastCount() == 1 }
        // The next request gets 500 with body "name taken"; the screen puts "beta" back in the
        // preference, the field and the summary.
        server.failNext(500, "name taken")
        edit(f, "username", "gamma")
        idleUntil(100) { prefs.getString("username", null) == "beta" }
        assertEquals("beta", name.text)
        assertEquals("beta", name.summary)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("name taken"))
        assertEquals("beta", server.username(USER_ID))
    }

    @Test
    fun shortUserIdIsRefusedAndAGeneratedOneIsLongAndUnused() {
        val f = open(null)
        // With no seeded user_id the screen creates one, so the test waits for a valid ID and for
        // the update to finish.
        idleUntil(100) { IdGenerator.isValid(prefs.getString("user_id", null)) && !f.pendingUpdate }
        val id = prefs.getString("user_id", null)!!
        assertTrue(id.length >= 32)
        // The new ID has no contributions, so the counts read 0.
        assertTrue(f.findPreference<Preference>("remote_stats")!!.summary!!.contains("节省了 0 片段"))
        // A 20-character ID is refused at once with a toast, and the stored ID stays the same.
        edit(f, "user_id", "a".repeat(20))
        assertEquals("私有用户 ID 至少需要 32 位", ShadowToast.getTextOfLatestToast())
        assertEquals(id, prefs.getString("user_id", null))
    }

    @Test
    fun failedIdGenerationStopsSayingThatItGenerates() {
        // Both the ID check and the update check get the failure.
        repeat(2) { server.failNext(503, "") }
        val f = open(null, release = false)
        idleUntil(100) { ShadowToast.getTextOfLatestToast() == "HTTP 503" }
        // After the failure, the summary no longer says that an ID is being generated.
        assertEquals("ID 生成失败，请重试", f.findPreference<Preference>("user_id")!!.summary)
    }

    @Test
    fun dataSectionShowsServerCountsAndLocalTotalsAndItsActionFetchesAgain() {
        val f = open()
        // 40 segments and 12.3 minutes come from the server's sample data.
        val counts = "您为大家节省了 40 片段的数据（12.3 分钟的生命）"
        assertEquals(counts, f.remoteStats!!.summary.toString())
        val section = row(f, f.dataCategory)
        // The section header holds an action text and a progress view; at rest the action is shown
        // and the spinner is gone.
        val action = section.findViewById<TextView>(R.id.text)!!
        val spinner = section.findViewById<View>(R.id.progress)!!
        assertTrue(action.isShown && action.text.isNotEmpty() && spinner.visibility == View.GONE)
        server.failNext(500, "")
        action.performClick()
        // The swap happens on the click itself, before any reply; INVISIBLE keeps the action's
        // space in the layout.
        assertTrue(spinner.visibility == View.VISIBLE && action.visibility == View.INVISIBLE)
        idleUntil(100) { !f.pendingUpdate }
        // A 500 reply gives the fallback text with its code, and the action is shown again.
        assertEquals("贡献数据暂时无法获取（HTTP 500）", f.remoteStats!!.summary)
        assertTrue(action.isShown && spinner.visibility == View.GONE)
        action.performClick()
        idleUntil(100) { !f.pendingUpdate }
        assertEquals(counts, f.remoteStats!!.summary.toString())
        // The totals the host reports (HostJobsTest) as the receiver stores them.
        prefs.edit().putLong("local_skip_count", 2).putLong("local_saved_ms", 120_000).commit()
        idle(100)
        assertEquals("本机已跳过 2 个片段，节省 2.0 分钟", f.findPreference<Preference>("local_stats")!!.summary)
        // Fetching again and leaving the screen before the counts are shown drops them.
        action.performClick()
        idle()
        val end = System.currentTimeMillis() + 20_000
        // Waits in real time, up to 20 s, until the reply has posted work to the main looper, then
        // destroys the screen before that work runs; idling afterwards must not throw.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
        screen!!.pause().stop().destroy()
        screen = null
        idle(1000)
    }

    @Test
    fun newerReleaseHighlightsTheVersionRow() {
        val summary = open().versionPreference!!.summary as Spanned
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        val bold = summary.getSpans(0, summary.length, StyleSpan::class.java).single()
        // The bold span starts after the installed versionName and runs to the end, which is the
        // newer release " 0.3.0".
        assertTrue(summary.startsWith(version) && summary.getSpanStart(bold) > version.length)
        assertEquals(summary.length, summary.getSpanEnd(bold))
        assertTrue(summary.endsWith(" 0.3.0"))
    }

    @Test
    fun donationDialogShowsTheImage() {
        open().findPreference<Preference>("donation")!!.performClick()
        val image = views<ImageView>(latest()).single { it.contentDescription == "开发者赞赏码" }
        // createdFromResId shows the image was loaded from R.drawable.donate.
        assertEquals(R.drawable.donate, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun receiverAnswersRequestsAndTheRowsFollowWhatItStoredWhileTheScreenWasAway() {
        // Stored before the screen opens; the colour is in lowercase.
        prefs.edit().putString(CategoryKeys.modeKey("intro"), "off").putString(CategoryKeys.colorKey("intro"), "#abcdef")
            .putBoolean("skip_on_seek", false).commit()
        val f = open()
        app.sendBroadcast(Intent("$PKG.REQUEST_MODULE_SETTINGS").setPackage(app.packageName).putExtra("target_package", "tv.danmaku.bili"))
        idle(100)
        val sent = shadowOf(app).broadcastIntents.last { it.action == "$PKG.UPDATE_SETTINGS" }
        assertEquals("tv.danmaku.bili", sent.`package`)
        val settings = sent.getBundleExtra("settings")!!
        assertEquals(USER_ID, settings.getString("user_id"))
        assertEquals("off", settings.getString(CategoryKeys.modeKey("intro")))
        // The colour is sent in uppercase.
        assertEquals("#ABCDEF", settings.getString(CategoryKeys.colorKey("intro")))
        assertFalse(settings.getBoolean("skip_on_seek"))

        // The screen is paused so that the update below is stored while it is away.
        screen!!.pause()
        val update = Bundle().apply { putString("min_duration", "1000"); putBoolean("skip_on_seek", true); putString("username", "zed") }
        app.sendBroadcast(Intent("$PKG.UPDATE_MODULE_SETTINGS").setPackage(app.packageName).putExtra("settings", update))
        idle(100)
        assertEquals("zed", prefs.getString("username", null))
        // The relayed broadcasts are picked out by the new username, and one must go to each of
        // the targetPackages.
        val relayed = shadowOf(app).broadcastIntents.filter { it.action == "$PKG.UPDATE_SETTINGS" && it.getBundleExtra("settings")?.getString("username") == "zed" }
        assertEquals(CategoryKeys.targetPackages, relayed.map { it.`package` }.toSet())
        screen!!.resume()
        idle(100)
        // On resume, the rows show what the receiver stored in the meantime.
        assertTrue(f.findPreference<SwitchPreferenceCompat>("skip_on_seek")!!.isChecked)
        row(f, f.findPreference("min_duration")!!).performClick()
        idle(100)
        // 1000 is shown as the checked item at its index in minimumDurations.
        assertEquals(CategoryKeys.minimumDurations.indexOfFirst { it.first == 1000 }, latest().listView.checkedItemPosition)
        latest().cancel()
        idle(100)
        row(f, f.findPreference("username")!!).performClick()
        idle(100)
        assertEquals("zed", latest().findViewById<EditText>(android.R.id.edit)!!.text.toString())
        latest().cancel()
        idle(100)
    }

    private fun open(userId: String? = USER_ID, release: Boolean = true): SettingsActivity.SettingsFragment {
        // commit writes synchronously, so the value is stored before the activity reads it.
        userId?.let { prefs.edit().putString("user_id", it).commit() }
        screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val f = screen!!.get().settingsFragment()!!
        if (release) idleUntil(100) { !f.pendingUpdate && f.versionPreference!!.summary is Spanned }
        return f
    }

    /** Scrolls the list to [preference] and gives its row. */
    private fun row(f: SettingsActivity.SettingsFragment, preference: Preference): View {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list
        // is scrolled and the looper idled first.
        val position = (f.listView.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(preference)
        f.listView.scrollToPosition(position)
        idle(100)
        return f.listView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun pickColour(row: Preference): AlertDialog {
        row.performClick()
        val dialog = latest()
        val picker = views<ColorPickerView>(dialog).single()
        // RadioButton and Switch are Buttons too, so CompoundButton is excluded to leave the
        // picker's one plain button, which opens the hex dialog.
        views<Button>(picker).single { it !is CompoundButton }.performClick()
        idle(100)
        return dialog
    }

    /** Taps [key]'s row, types [value] into its dialog and presses OK, which closes the dialog. */
    private fun edit(f: SettingsActivity.SettingsFragment, key: String, value: String) {
        row(f, f.findPreference(key)!!).performClick()
        idle(100)
        val dialog = latest()
        // android.R.id.edit is the text field in the dialog of an EditTextPreference.
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(value)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
    }

    /**
     * The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle(100)
    }

    companion object {
        /**
         * The prefix of the broadcast actions the receiver handles and sends.
         */
        const val PKG = "com.calrador.bilisponsorskip"
    }
}
