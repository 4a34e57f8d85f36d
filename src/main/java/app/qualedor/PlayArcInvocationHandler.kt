package app.qualedor

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * Stands between a play-view request and its callback ([original]): a reply carrying a play arc records that video,
 * unless a newer request or a stop has moved the tracker's counter past [number]. Every call is passed on.
 */
class PlayArcInvocationHandler(val tracker: StoryTracker, val number: Long, val original: Any) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        if (method.declaringClass != Any::class.java && number == tracker.counter.get()) {
            args?.forEach { reply ->
                val arc = app.reflect.ReflectUtils.invokeObject(reply, "getPlayArc")
                if (arc != null) StoryTracker.handle(tracker, arc)
            }
        }
        return method.invoke(original, *args.orEmpty())
    }
}
