/*
 * Acts as a (Category, String?) -> Unit function, so it can be handed to any code that takes that
 * callback type.
 */
package app.qualedor

import android.content.SharedPreferences
import androidx.preference.Preference
import com.calrador.bilisponsorskip.SettingsActivity.SettingsFragment

// Saves the chosen mode and color of a category, then refreshes its preference
class ModeSaveCallback(
    private val prefs: SharedPreferences,
    private val preference: Preference,
    private val key: String,
    private val settings: SettingsFragment
) : (Category, String?) -> Unit {

    override fun invoke(mode: Category, color: String?) {
        val editor = prefs.edit()
        // Both values go through one editor, with a null color stored as an empty string, before
        // the preference is refreshed.
        editor.putString(preference.key, mode.key).putString(CategoryKeys.colorKey(key), color ?: "").apply()
        SettingsFragment.refreshPreference(preference, settings, key)
    }
}
