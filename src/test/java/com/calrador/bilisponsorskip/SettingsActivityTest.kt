package com.calrador.bilisponsorskip

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.qualedor.CategoryKeys
import app.qualedor.ColorPickerView
import app.qualedor.IdGenerator
import app.qualedor.ModeLabels
import app.qualedor.SkipStatsStore
import app.segments.SkipSegmentClient
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import segmentserver.SegmentServer
import java.nio.file.Paths
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var server: SegmentServer

    @Before
    fun start() {
        server = SegmentServer.start(Paths.get("stubs/server/sample-data.json")).pointModuleHere()
    }

    @After
    fun stop() = server.close()

    @Test
    fun screenListsEveryRowWithItsSummaryAndFollowsChanges() {
        val f = open()
        val keys = CategoryKeys.booleanKeys + CategoryKeys.categories.map(CategoryKeys::modeKey) +
            listOf("min_duration", "username", "user_id", "remote_stats", "local_stats", "version", "donation")
        keys.forEach { assertFalse(it, f.findPreference<Preference>(it)!!.summary.isNullOrBlank()) }
        assertEquals("数据展示", f.dataCategory.title)
        prefs.edit().putBoolean("enabled", false).commit()
        idle()
        assertTrue(f.findPreference<Preference>("enabled")!!.summary!!.startsWith("已停用"))
    }

    @Test
    fun categoryDialogSavesModeAndHexColourAndRestoreDefaultClearsIt() {
        val f = open()
        val row = f.findPreference<Preference>(CategoryKeys.modeKey("sponsor"))!!
        val dialog = pickColour(row)
        views(dialog, RadioButton::class.java)[1].isChecked = true
        val hex = latest()
        views(hex, TextInputEditText::class.java).single().setText("#123456")
        click(hex, DialogInterface.BUTTON_POSITIVE)
        assertFalse(hex.isShowing)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals("manual", prefs.getString(CategoryKeys.modeKey("sponsor"), null))
        assertEquals("#123456", prefs.getString(CategoryKeys.colorKey("sponsor"), null))
        assertTrue(row.summary!!.startsWith("手动跳过 · #123456；"))
        CategoryKeys.categories.forEach {
            val mode = if (it == "sponsor") "manual" else CategoryKeys.defaultValue(it)
            val label = ModeLabels.labels[SkipSegmentClient.parseMode(mode, CategoryKeys.defaultMode(it)).ordinal]
            assertTrue(it, f.findPreference<Preference>(CategoryKeys.modeKey(it))!!.summary!!.startsWith(label))
        }

        val again = pickColour(row)
        click(latest(), DialogInterface.BUTTON_NEUTRAL)
        click(again, DialogInterface.BUTTON_POSITIVE)
        assertEquals("", prefs.getString(CategoryKeys.colorKey("sponsor"), null))
        assertTrue(row.summary!!.startsWith("手动跳过 · 默认颜色；"))
    }

    @Test
    fun usernameReachesTheServerAndARefusedOneIsPutBack() {
        val f = open()
        val name = f.findPreference<EditTextPreference>("username")!!
        edit(name, "beta")
        idleUntil { server.username(USER) == "beta" && name.summary == "beta" && ShadowToast.getTextOfLatestToast() == "用户名已更新" }
        server.failNext(500, "name taken")
        edit(name, "gamma")
        idleUntil { prefs.getString("username", null) == "beta" }
        assertEquals("beta", name.text)
        assertEquals("beta", name.summary)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("name taken"))
        assertEquals("beta", server.username(USER))
    }

    @Test
    fun shortUserIdIsRefusedAndAGeneratedOneIsLongAndUnused() {
        val f = open(null)
        idleUntil { IdGenerator.isValid(prefs.getString("user_id", null)) && !f.pendingUpdate }
        val id = prefs.getString("user_id", null)!!
        assertTrue(id.length >= 32)
        assertTrue(f.findPreference<Preference>("remote_stats")!!.summary!!.contains("节省了 0 片段"))
        val field = f.findPreference<EditTextPreference>("user_id")!!
        assertFalse(field.callChangeListener("a".repeat(20)))
        assertEquals("私有用户 ID 至少需要 32 位", ShadowToast.getTextOfLatestToast())
        assertEquals(id, prefs.getString("user_id", null))
    }

    @Test
    fun dataSectionShowsServerCountsAndTheHostsLocalTotals() {
        val f = open()
        assertEquals("您为大家节省了 40 片段的数据（12.3 分钟的生命）", f.remoteStats!!.summary.toString())
        assertFalse(f.dataCategory.loading)
        // The host counts skips in its SkipStatsStore and reports its running totals with each settings request.
        val store = SkipStatsStore(app)
        store.recordSkip(30_000)
        request(store)
        store.recordSkip(90_000)
        request(store)
        assertEquals(2L, prefs.getLong("local_skip_count", 0))
        assertEquals("本机已跳过 2 个片段，节省 2.0 分钟", f.findPreference<Preference>("local_stats")!!.summary)
    }

    @Test
    fun newerReleaseHighlightsTheVersionRow() {
        val summary = open().versionPreference!!.summary as Spanned
        assertTrue(summary.endsWith("有新版本 0.3.0"))
        val bold = summary.getSpans(0, summary.length, StyleSpan::class.java).single()
        assertEquals("有新版本 0.3.0", summary.substring(summary.getSpanStart(bold)))
    }

    @Test
    fun donationDialogShowsTheImage() {
        open().findPreference<Preference>("donation")!!.performClick()
        val image = views(latest(), ImageView::class.java).single { it.contentDescription == "开发者赞赏码" }
        assertEquals(R.drawable.donate, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun receiverAnswersRequestsAndStoresUpdates() {
        prefs.edit().putString("user_id", USER).putString(CategoryKeys.modeKey("intro"), "off")
            .putString(CategoryKeys.colorKey("intro"), "#abcdef").putBoolean("skip_on_seek", false).commit()
        request()
        val sent = shadowOf(app).broadcastIntents.last { it.action == "$PKG.UPDATE_SETTINGS" }
        assertEquals("tv.danmaku.bili", sent.`package`)
        val settings = sent.getBundleExtra("settings")!!
        assertEquals(USER, settings.getString("user_id"))
        assertEquals("off", settings.getString(CategoryKeys.modeKey("intro")))
        assertEquals("#ABCDEF", settings.getString(CategoryKeys.colorKey("intro")))
        assertFalse(settings.getBoolean("skip_on_seek"))

        val update = Bundle().apply { putBoolean("enabled", false); putString("username", "zed") }
        app.sendBroadcast(Intent("$PKG.UPDATE_MODULE_SETTINGS").setPackage(app.packageName).putExtra("settings", update))
        idle()
        assertFalse(prefs.getBoolean("enabled", true))
        assertEquals("zed", prefs.getString("username", null))
        val relayed = shadowOf(app).broadcastIntents.filter { it.action == "$PKG.UPDATE_SETTINGS" && it.getBundleExtra("settings")?.getString("username") == "zed" }
        assertEquals(CategoryKeys.targetPackages, relayed.map { it.`package` }.toSet())
    }

    private fun open(userId: String? = USER): SettingsActivity.SettingsFragment {
        userId?.let { prefs.edit().putString("user_id", it).commit() }
        val f = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().settingsFragment()!!
        idleUntil { !f.pendingUpdate && f.versionPreference!!.summary is Spanned }
        return f
    }

    private fun pickColour(row: Preference): AlertDialog {
        row.performClick()
        val dialog = latest()
        val picker = views(dialog, ColorPickerView::class.java).single()
        views(picker, Button::class.java).single { it !is CompoundButton }.performClick()
        idle()
        return dialog
    }

    private fun edit(field: EditTextPreference, value: String) {
        if (field.callChangeListener(value)) field.text = value
    }

    private fun request(store: SkipStatsStore? = null) {
        val intent = Intent("$PKG.REQUEST_MODULE_SETTINGS").setPackage(app.packageName).putExtra("target_package", "tv.danmaku.bili")
        store?.readStats()?.let {
            intent.putExtra("local_stats_source", "${it.packageName}/${it.processKey}").putExtra("local_stats_generation", it.generation)
                .putExtra("local_skip_count", it.skipCount).putExtra("local_saved_ms", it.savedMs)
        }
        app.sendBroadcast(intent)
        idle()
    }

    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    private fun <T> views(root: Any, type: Class<T>): List<T> {
        val found = ArrayList<T>()
        fun walk(v: View) {
            if (type.isInstance(v)) found.add(type.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(if (root is AlertDialog) root.window!!.decorView else root as View)
        return found
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    companion object {
        const val PKG = "com.calrador.bilisponsorskip"
        const val USER = "user-alpha-0123456789abcdef0123456789"
    }
}
