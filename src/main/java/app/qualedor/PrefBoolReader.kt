package app.qualedor

import android.content.SharedPreferences
import de.robv.android.xposed.XSharedPreferences

// kind selects whether the receiver is read as XSharedPreferences or SharedPreferences
class PrefBoolReader(val receiver: Any, val kind: Int) :
    (String, Boolean) -> Boolean, (String) -> Boolean {
    /**
     * Kind 0 casts to XSharedPreferences here, while the contains overload below does so only for
     * kind 1.
     */
    override fun invoke(key: String, fallback: Boolean): Boolean =
        when (kind) {
            0 -> (receiver as XSharedPreferences).getBoolean(key, fallback)
            else -> (receiver as SharedPreferences).getBoolean(key, fallback)
        }
    /**
     * Any kind other than 1 reads the receiver as SharedPreferences.
     */
    override fun invoke(key: String): Boolean =
        when (kind) {
            1 -> (receiver as XSharedPreferences).contains(key)
            else -> (receiver as SharedPreferences).contains(key)
        }
}
