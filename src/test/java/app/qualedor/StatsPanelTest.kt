/*
 * Checks the module's panel inside the host's preferences screen against a local SegmentServer.
 * The test opens the panel, reads the settings and server figures, is refused bad input, saves
 * changes to two preference files, and opens the donation image. The module is loaded with a user
 * ID and username before the host's settings activity is built. Each open clicks the entry by its
 * text and takes the latest AlertDialog. Saving means pressing its positive button and idling.
 * Checks that depend on server replies poll with idleUntil, because those replies arrive on other
 * threads.
 */
package app.qualedor

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import app.util.categoryLabel
import com.calrador.bilisponsorskip.XposedInit
import hostframework.HostFramework
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import tv.danmaku.bili.ui.preference.BiliPreferencesActivity

/** The module's panel in the host's settings screen, against the segment server stand-in. */
@RunWith(RobolectricTestRunner::class)
class StatsPanelTest {
    private val server = startServer()
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        server.close()
        HostFramework.clearHooks()
    }

    /**
     * Keys are the full texts; when two views share a text, associateBy keeps the last one.
     */
    private fun texts(root: View) = views<TextView>(root).associateBy { it.text.toString() }

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun openPanel(screen: BiliPreferencesActivity): AlertDialog {
        // getValue throws if no TextView has exactly this text.
        texts(screen.window.decorView).getValue("哔哩空降助手").performClick()
        idle()
        return latest()
    }

    private fun press(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun panelShowsSavesAndRefuses() {
        HostFramework.loadModule(app, null, "user_id" to USER_ID, "username" to "alpha")
        val screen = Robolectric.buildActivity(BiliPreferencesActivity::class.java).setup().get()

        // The entry opens the panel with the current settings, the server's counts and the new-version mark.
        var dialog = openPanel(screen)
        var panel = dialog.window!!.decorView
        val inputs = views<EditText>(panel)
        assertEquals(listOf("alpha", USER_ID), inputs.map { it.text.toString() })
        // The figures and the version mark arrive only after server replies, so the test polls; 40
        // segments and 0.3.0 come from the sample data.
        idleUntil { texts(panel).keys.any { it.startsWith("您为大家节省了 40 片段") } && texts(panel).keys.any { "0.3.0" in it } }

        // Refusals: an empty username and a short user ID keep the old values, each with its toast.
        inputs[0].setText(" ")
        inputs[1].setText("short-id")
        ShadowToast.reset()
        press(dialog)
        assertTrue(ShadowToast.showedToast("用户名不能为空，已保留原值"))
        assertTrue(ShadowToast.showedToast("私有用户 ID 至少需要 32 位，已保留原值"))
        // The refused values are checked in HOST_PREFS, read through the host application's
        // context, and both must be unchanged.
        val kept = app.getSharedPreferences(XposedInit.HOST_PREFS, Context.MODE_PRIVATE)
        assertEquals("alpha" to USER_ID, kept.getString("username", null) to kept.getString("user_id", null))

        // Changes: a switch, the minimum duration, a category's mode, and a new username that reaches the server.
        dialog = openPanel(screen)
        panel = dialog.window!!.decorView
        views<Switch>(panel).single { it.text == "拖动进度后仍跳过" }.isChecked = false
        // Entry 2 of the minimum-duration spinner is later stored as "3000".
        views<Spinner>(panel).single().setSelection(2)
        // The click goes to the label's parent, the category row, not to the label itself.
        texts(panel).getValue(categoryLabel("sponsor")).let { (it.parent as View).performClick() }
        idle()
        val picker = latest()
        // Radio buttons follow Category's ordinal order, so index OFF.ordinal selects off.
        views<RadioButton>(picker)[Category.OFF.ordinal].isChecked = true
        // The colour button opens a second dialog on top of the picker; it is confirmed first,
        // then the picker.
        views<Button>(picker).single { it.text.startsWith("片段颜色") }.performClick()
        idle()
        val colour = latest()
        views<EditText>(colour).single().setText("#112233")
        press(colour)
        press(picker)
        // The row shows the off label at once, before the panel is saved.
        assertTrue(texts(panel).keys.any { it.startsWith(ModeLabels.labels[Category.OFF.ordinal]) })
        views<EditText>(panel)[0].setText("beta")
        ShadowToast.reset()
        press(dialog)
        // The new username has to reach the server, and the toast is also awaited.
        idleUntil { server.username(USER_ID) == "beta" && ShadowToast.showedToast("用户名已同步到服务器") }
        // min_duration is stored in the module package's default preferences file, while the other
        // values go to HOST_PREFS.
        val moduleApp = app.getSharedPreferences("com.calrador.bilisponsorskip_preferences", Context.MODE_PRIVATE)
        assertEquals("3000", moduleApp.getString("min_duration", null))
        assertFalse(kept.getBoolean("skip_on_seek", true))
        assertEquals("off", kept.getString("category_mode_sponsor", null))
        assertEquals("#112233", kept.getString("category_color_sponsor", null))

        // The donation entry shows the QR image from the module's package.
        texts(openPanel(screen).window!!.decorView).getValue("支持开发者").performClick()
        idle()
        // Checks only that some drawable is set, not which one.
        assertTrue(views<ImageView>(latest()).single { it.contentDescription == "开发者赞赏码" }.drawable != null)
    }
}
