/*
 * SettingsListener puts several callback interfaces in one class, and each callback casts `owner`
 * to the type it needs. The preference-change callback checks a trimmed id and shows a built id as
 * the summary. The insets callback moves a view below the status bar and makes it taller. The
 * click callback runs `owner` as a function. The commit-content callback wraps content from an
 * input method and hands it to the owner view. `invoke` also switches on `kind`, so `owner` must
 * match both the callback in use and, for `invoke`, the kind, or a ClassCastException is thrown.
 */
package app.ui

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputContentInfo
import android.widget.TextView
import android.widget.Toast
import androidx.preference.Preference
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.qualedor.OverlayController
import app.qualedor.IdGenerator
import app.qualedor.SnippetHelper
import app.qualedor.ColorPaletteView
import com.calrador.bilisponsorskip.SettingsActivity
import java.io.Serializable

/**
 * Only `invoke` reads `kind`. The other four callbacks depend only on the runtime type of `owner`.
 */
class SettingsListener(
    val kind: Int,
    val owner: Any?
) : Preference.OnPreferenceChangeListener,
    (Any?) -> Any?,
    OnApplyWindowInsetsListener,
    Preference.OnPreferenceClickListener,
    InputConnectionCompat.OnCommitContentListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // A null newValue becomes the empty string, and trimming means input such as "  abc  " is
        // checked as "abc".
        val value =
            newValue
                ?.toString()
                ?.trim()
                ?: ""

        val isValid = IdGenerator.isValid(value)

        // This cast runs before the validity check, so `owner` must be a SettingsFragment even
        // when the input is rejected.
        val fragment = owner as SettingsActivity.SettingsFragment

        if (!isValid) {
            Toast.makeText(
                fragment.requireActivity() as SettingsActivity,
                "私有用户 ID 至少需要 32 位",
                Toast.LENGTH_SHORT
            ).show()
            // Invalid input shows a toast and returns false without setting the summary.
            return false
        }

        // buildUserId gets the trimmed text, never the raw newValue.
        val finalValue =
            SettingsActivity.buildUserId(
                fragment.requireActivity() as SettingsActivity,
                value
            )

        // The summary shows the id built from the input, not the raw text.
        preference.setSummary(
            finalValue
        )

        // Returning true tells the preference to accept the change.
        return true
    }


    /**
     * Only the top padding is replaced. The left, right and bottom padding stay as they were. For
     * example, if dp(72) returns 189 and the status-bar top is 63, the height becomes 252.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Top inset of the status bars
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top

        view.setPadding(
            view.paddingLeft,
            top,
            view.paddingRight,
            view.paddingBottom
        )

        val layoutParams = view.layoutParams

        layoutParams.height =
            (owner as SettingsActivity)
                .dp(72) + top

        // Assigning layoutParams back to the view requests a new layout, so the changed height
        // takes effect.
        view.layoutParams = layoutParams

        // The insets are returned unconsumed, so other views can still use them.
        return insets
    }

    /**
     * `owner` must be a `() -> Unit`. Returning true marks the click as handled.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onPreferenceClick(preference: Preference): Boolean {
        (owner as () -> Unit).invoke()
        return true
    }

    override fun onCommitContent(
        content: InputContentInfoCompat,
        flags: Int,
        opts: Bundle?
    ): Boolean {

        val sdkInt = Build.VERSION.SDK_INT

        // extras starts as the caller's bundle and is replaced only in the permission branch.
        var extras = opts

        // On API 25+ with the read permission flag set, permission is requested first. If that fails, the
        // insert is refused with false.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                content.requestPermission()
            } catch (ex: Exception) {

                Log.w(
                    "InputConnectionCompat",
                    "Can't insert content from IME; requestPermission() failed",
                    ex
                )

                return false
            }

            val inputContentInfo =
                content
                    .unwrap() as InputContentInfo

            // The extras are copied or created fresh, so the caller's opts bundle itself is not
            // changed.
            extras = if (extras == null) Bundle() else Bundle(extras)

            extras.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO",
                inputContentInfo
            )
        }

        // The clip holds a single item, the content URI, described by the content's own
        // description.
        val clipData =
            ClipData(
                content.description,
                ClipData.Item(
                    content.contentUri
                )
            )

        // Both builders get the same clip and source, the input method. Only the API level picks
        // which one is used.
        val builder: ContentInfoCompat.Builder =
            if (sdkInt >= Build.VERSION_CODES.S) {
                ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD)
            } else {
                ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD)
            }

        builder.setLinkUri(
            content.linkUri
        )

        // extras is null here only when opts was null and the permission branch did not run.
        builder.setExtras(extras)

        val contentInfo = builder.build()

        // Reports success only when performReceiveContent returns null.
        return ViewCompat.performReceiveContent(
            owner as View, contentInfo
        ) == null
    }

    /**
     * Dispatches on kind: 1 sets a hue, 2 resolves an overlay category, 6 describes a view, and
     * any other value formats a collection element.
     */
    override fun invoke(
        value: Any?
    ): Any? {

        return when (kind) {

            1 -> {
                // value must be a Float, or the cast throws.
                val hue = value as Float

                val picker = owner as ColorPaletteView

                // hsv[0] is set before the board is redrawn and the preview is updated.
                picker.hsv[0] = hue

                picker.board.invalidate()

                picker.updatePreview(true)

                // Kind 1 returns Unit, not the hue.
                Unit
            }
            2 -> {
                // Whatever resolve returns with the false flag becomes the result.
                val category = value as String

                (owner as OverlayController).resolve(category, false)
            }

            6 -> {
                val view = value as View

                val helper = owner as SnippetHelper

                val summary = helper.summarizeView(view)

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

                // A view with no summary, no description and no text yields null, even though its
                // class and size are known.
                if (
                    summary.isBlank() &&
                    contentDescription.isBlank() &&
                    text.isBlank()
                ) {
                    null
                } else {

                    // The parent is summarized only when it is itself a View. A non-View parent,
                    // or a null parent, adds nothing.
                    val parentSummary =
                        (view.parent as? View)
                            ?.let { helper.summarizeView(it) }
                            ?: ""

                    // Example: a blank summary, class android.widget.Button, size 200x80, a blank
                    // description and text "  OK " give "-|android.widget.Button|200x80|text=OK".
                    // The description and text are each cut to 40 characters.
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
                // owner is cast to AbstractCollection before the comparison, so the cast must
                // succeed even for unrelated values. A value that is the very same object gets the
                // placeholder that AbstractCollection.toString uses for a collection containing
                // itself.
                when {
                    value ===
                            (owner
                                    as AbstractCollection<*>
                                    ) -> {
                        "(this Collection)"
                    }

                    else -> {
                        // A null value gives "null", because Kotlin's toString accepts a nullable
                        // receiver.
                        value.toString()
                    }
                }
            }

        }

    }


}
