/*
 * Runs the settings screen end to end under Robolectric and prints what it ends up showing. It
 * starts a SegmentServer from a JSON data file and calls pointModuleHere on it, then stores a user
 * id in the default shared preferences before building SettingsActivity. It then waits for the
 * fragment's update and walks the preference tree. The server is closed only after the activity is
 * destroyed. The system properties settings.data, settings.user and settings.username replace the
 * data file, the user id and the typed name.
 */
package com.calrador.bilisponsorskip

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Spanned
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import app.qualedor.USER_ID
import app.qualedor.idle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import segmentserver.SegmentServer
import java.nio.file.Paths

/**
 * Settings start runner (not a test): opens SettingsActivity against the server stand-in, types the username into its
 * dialog, scrolls the list to its end, prints each visible row and leaves the screen.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsRun {
    @Test
    fun run() {
        // Without -Dsettings.data the sample file is read from a path relative to the working
        // directory.
        val server = SegmentServer.start(Paths.get(System.getProperty("settings.data", "stubs/server/sample-data.json"))).pointModuleHere()
        // commit writes synchronously, so the id is stored before the activity below is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("user_id", System.getProperty("settings.user", USER_ID)).commit()
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val f = screen.get().settingsFragment()!!
        f.findPreference<Preference>("username")!!.performClick()
        idle()
        // If the click left no dialog, or an older dialog of another type, this cast throws and
        // ends the run.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(System.getProperty("settings.username", "alpha"))
        // Clicking the positive button sends the typed name down the same path a user's OK takes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        f.listView.scrollToPosition(f.listView.adapter!!.itemCount - 1)
        // The wait ends when all three hold (no pending update, a Spanned version summary and at
        // least one toast) or after 10 000 ms. A timeout is not reported, and printing goes on.
        val end = System.currentTimeMillis() + 10_000
        while ((f.pendingUpdate || f.versionPreference!!.summary !is Spanned || ShadowToast.shownToastCount() == 0) &&
            System.currentTimeMillis() < end) {
            // Each round sleeps 20 ms of real time, so the deadline allows at most about 500
            // rounds.
            Thread.sleep(20)
            idle(100)
        }
        println("toast: " + ShadowToast.getTextOfLatestToast())
        // Walks the tree depth first. The root at depth 0 is not printed, and each deeper level
        // adds two spaces, so depth 2 prints "  Title | Summary". A hidden preference hides its
        // whole subtree, and a null summary prints as an empty field.
        fun print(p: Preference, depth: Int) {
            if (!p.isVisible) return
            if (depth > 0) println("  ".repeat(depth - 1) + "${p.title} | ${p.summary ?: ""}")
            if (p is PreferenceGroup) for (i in 0 until p.preferenceCount) print(p.getPreference(i), depth + 1)
        }
        print(f.preferenceScreen, 0)
        // A picture of the screen only where native graphics load (-Drobolectric.graphicsMode=NATIVE).
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val view = f.requireActivity().window.decorView
            // createBitmap throws if the decor view's width or height is zero.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 is ignored. FileOutputStream throws if the
            // target folder does not exist.
            java.io.FileOutputStream("target/settings.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/settings.png")
        }
        screen.pause().stop().destroy()
        idle()
        server.close()
    }
}
