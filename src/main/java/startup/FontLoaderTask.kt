package startup

import android.content.Context

/** The app context a background emoji font load runs against (SwitchTask's font-load branch). */
class FontLoaderTask(@JvmField val context: Context)
