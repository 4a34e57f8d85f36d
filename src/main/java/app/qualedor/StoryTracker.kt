package app.qualedor

import android.app.Activity
import app.reflect.ReflectUtils
import de.robv.android.xposed.XposedBridge
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Follows which video the host plays, from its play-view requests (PlayViewHook) and from the story player
 * (MultiHookCallback), and hands it to [store].
 */
class StoryTracker(val store: SegmentStore, val classLoader: ClassLoader) {
    /** Numbers the play-view requests; a stop moves it on, so replies to earlier requests are ignored. */
    val counter = AtomicLong()
    /** Story player -> the item it was given. */
    val holders = WeakHashMap<Any, Any>()
    @Volatile var playerRef: WeakReference<Any>? = null
    @Volatile var activityRef: WeakReference<Activity>? = null
    @Volatile var currentBvid: String? = null
    val logger = Logger

    fun install() {
        hookAll(PLAY_URL_SERVICE, "playView") { PlayViewHook(this, "playView", null) }
        hookAll(PLAY_URL_SERVICE, "playViewUnite") { method -> PlayViewHook(this, "playViewUnite", method.parameterTypes.getOrNull(1)) }
        hookAll(STORY_PLAYER, "setItem") { MultiHookCallback(this, 1) }
        hookAll(STORY_PLAYER, "play") { MultiHookCallback(this, 2) }
        hookAll(STORY_PLAYER, "stop") { MultiHookCallback(this, 3) }
    }

    private fun hookAll(className: String, name: String, callback: (java.lang.reflect.Method) -> de.robv.android.xposed.XC_MethodHook) {
        val type = runCatching { Class.forName(className, false, classLoader) }.getOrNull() ?: return
        type.declaredMethods.filter { it.name == name }.forEach { XposedBridge.hookMethod(it, callback(it)) }
    }

    /** A video the host plays: [bvid] and [cid] make its key; without a bvid it cannot be looked up. */
    fun record(bvid: String?, aid: Long?, cid: Long?) {
        if (cid == null || cid <= 0) return
        if (bvid.isNullOrBlank()) {
            logger.log("video without bvid ignored: aid=$aid cid=$cid")
            return
        }
        currentBvid = bvid
        store.setVideo(VideoKey(bvid, cid.toString()))
    }

    /** The story [player] plays [holder]: it becomes the followed player and its video the current one. */
    fun attach(player: Any, holder: Any) {
        playerRef = WeakReference(player)
        logger.log("story player attached: ${player.javaClass.name}")
        handle(this, holder)
    }

    fun onActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    companion object {
        const val PLAY_URL_SERVICE = "com.bilibili.app.playurl.PlayUrlService"
        const val STORY_PLAYER = "com.bilibili.video.story.StoryPlayer"

        /** Records the video an item of the host carries (its own getters, or those of its getVod()). */
        fun handle(tracker: StoryTracker, item: Any) {
            val vod = ReflectUtils.invokeObject(item, "getVod") ?: item
            tracker.record(
                ReflectUtils.invokeString(vod, "getBvid") ?: ReflectUtils.invokeString(item, "getBvid"),
                ReflectUtils.invokeLong(vod, "getAid"),
                ReflectUtils.invokeLong(vod, "getCid"),
            )
        }
    }
}
