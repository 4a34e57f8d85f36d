package app.ui

import G.T_2
import G.r0_2
import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputContentInfo
import android.widget.TextView
import android.widget.Toast
import androidx.preference.Preference
import app.qualedor.BadgeDefaults
import app.qualedor.GenerationValidator
import app.qualedor.ThrottledPoster
import app.qualedor.ColorPickerView2
import com.calrador.bilisponsorskip.SettingsActivity
import java.io.Serializable

/**
 * Implements several callback interfaces at once. owner's required type depends on which callback
 * or kind is used.
 */
class SettingsListener(
    val kind: Int,
    val owner: Any?
) : H.d_2,
    (Any?) -> Any?,
    G.s_2,
    V.n_2,
    V.m_2 {

    override fun a(preference: Preference, newValue: Serializable?): Boolean {
        // A null value becomes an empty string, and surrounding whitespace is dropped before
        // validation.
        val value =
            newValue
                ?.toString()
                ?.trim()
                ?: ""

        val isValid = GenerationValidator.isValid(value)

        val fragment = owner as SettingsActivity.SettingsFragment

        if (!isValid) {
            Toast.makeText(
                fragment.z() as SettingsActivity,
                "私有用户 ID 至少需要 32 位",
                Toast.LENGTH_SHORT
            ).show()
            // Invalid input shows a toast and returns false without calling x.
            return false
        }

        val finalValue =
            SettingsActivity.buildUserId(
                fragment.z() as SettingsActivity,
                value
            )

        // x receives the id built from the input, not the raw text.
        preference.x(
            finalValue
        )

        return true
    }


    /**
     * Only the top padding is replaced. The insets are returned unconsumed.
     */
    override fun b(view: View, insets: r0_2): r0_2 {
        // Top inset of the status bars
        val top = insets.a.f(1).b_2

        view.setPadding(
            view.paddingLeft,
            top,
            view.paddingRight,
            view.paddingBottom
        )

        val layoutParams = view.layoutParams

        // Height is 72dp plus the inset. For example, if dp(72) gives 216 and top is 63, the
        // height is 279.
        layoutParams.height =
            (owner as SettingsActivity)
                .dp(72) + top

        view.layoutParams = layoutParams

        return insets
    }

    @Suppress("UNCHECKED_CAST")
    override fun c(preference: Preference) {
        (owner as () -> Unit).invoke()
    }

    override fun d(
        content: B0.f_2,
        flags: Int,
        opts: Bundle?
    ): Boolean {

        val sdkInt = Build.VERSION.SDK_INT

        var extras = opts

        // On API 25+ with bit 0 of flags set, permission is requested first. If that fails, the
        // insert is refused with false.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (content.c as J.h_2).b()
            } catch (ex: Exception) {

                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed",
                    ex
                )

                return false
            }

            val inputContentInfo =
                (content.c as J.h_2)
                    .d() as InputContentInfo

            // The caller's bundle is copied rather than modified.
            extras = if (extras == null) Bundle() else Bundle(extras)

            extras.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO",
                inputContentInfo
            )
        }

        val inputContent = content.c as J.h_2

        val clipData =
            ClipData(
                inputContent.a(),
                ClipData.Item(
                    inputContent.e()
                )
            )

        // Both builders get the same clip and source value 2. Only the API level picks which one
        // is used.
        val builder: G.e_2 =
            if (sdkInt >= 31) {
                B0.f_2(clipData, 2)
            } else {
                val compatBuilder = G.f_2()
                compatBuilder.c = clipData
                compatBuilder.d = 2
                compatBuilder
            }

        builder.c(
            inputContent.c()
        )

        builder.b(extras)

        val contentInfo = builder.j()

        // Reports success only when T_2.h returns null.
        return T_2.h(
            owner as j.t_2, contentInfo
        ) == null
    }

    override fun invoke(
        value: Any?
    ): Any? {

        return when (kind) {

            1 -> {
                val arg = value as Float

                val picker = owner as ColorPickerView2

                // hsv[0] is set before colorView is redrawn and the preview is updated.
                picker.hsv[0] = arg

                picker.colorView.invalidate()

                picker.updatePreview(true)

                Unit
            }
            2 -> {
                val arg = value as String

                (owner as BadgeDefaults).resolve(arg, false)
            }

            6 -> {
                val view = value as View

                val poster = owner as ThrottledPoster

                val summary = poster.summarizeView(view)

                val contentDescription =
                    view.contentDescription
                        ?.toString()
                        ?.trim()
                        ?: ""

                val textView =
                    view
                    as? TextView

                val text =
                    textView
                        ?.text
                        ?.toString()
                        ?.trim()
                        ?: ""

                // Returns null when the view has no summary, description or text.
                if (
                    summary.isBlank() &&
                    contentDescription.isBlank() &&
                    text.isBlank()
                ) {
                    null
                } else {

                    val parentSummary =
                        (view.parent as? View)
                            ?.let { poster.summarizeView(it) }
                            ?: ""

                    // Builds output like "-|android.widget.TextView|120x48|text=Skip". Description
                    // and text are cut to 40 characters.
                    buildString {

                        append(
                            if (summary.isBlank()) {
                                "-"
                            } else {
                                summary
                            }
                        )

                        append('|')

                        append(view.javaClass.name)

                        append('|')

                        append(view.width)
                        append('x')
                        append(view.height)

                        if (parentSummary.isNotBlank()) {
                            append(
                                "|parent="
                            )

                            append(parentSummary)
                        }

                        if (contentDescription.isNotBlank()) {
                            append(
                                "|desc="
                            )

                            append(
                                contentDescription.take(40)
                            )
                        }

                        if (text.isNotBlank()) {
                            append(
                                "|text="
                            )

                            append(
                                text.take(40)
                            )
                        }
                    }
                }
            }
            else -> {
                // Compared by identity, so a collection that contains itself prints a placeholder
                // instead of recursing. A null value prints "null".
                when {
                    value ===
                            (owner
                                    as I0.d_2<*>
                                    ) -> {
                        "(this Collection)"
                    }

                    else -> {
                        value.toString()
                    }
                }
            }

        }

    }


}
