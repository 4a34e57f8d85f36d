package app.qualedor

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** Follows the host's resumed activity and tells [listeners] of each one. */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    @Volatile var current: WeakReference<Activity>? = null
    val listeners = CopyOnWriteArrayList<(Activity) -> Unit>()

    fun currentActivity(): Activity? = current?.get()

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        listeners.forEach { listener ->
            runCatching { listener(activity) }.onFailure { Logger.error("activity listener failed", it) }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
