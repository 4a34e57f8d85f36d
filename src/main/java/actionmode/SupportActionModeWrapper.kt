package actionmode

import android.content.Context
import androidx.appcompat.view.ActionMode

/** appcompat's framework-ActionMode wrapper, with the wrapped support mode readable for lookup by identity. */
class SupportActionModeWrapper(context: Context, @JvmField val wrappedMode: ActionMode) :
    androidx.appcompat.view.SupportActionModeWrapper(context, wrappedMode)
