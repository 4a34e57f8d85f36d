/*
 * Submits one skip segment for a video from a worker thread and always reports the response
 * through the store's main handler. The request carries a freshly generated UUID and the user ID
 * from the settings snapshot. A successful post clears this video's cached segments before asking
 * the store to load them again.
 */
package app.qualedor

import app.segments.SkipSegmentClient

import org.json.JSONArray
import org.json.JSONObject

class SubmitSegmentsTask(
    val store: SegmentStore,
    val key: VideoKey,
    val settings: SettingsSnapshot,
    val category: String,
    val startTime: Int,
    val endTime: Int,
    val callback: SubmitCallback
) : Runnable {
    override fun run() {
        val bvid = key.bvid
        val cid = key.cid
        val userId = settings.userId
        val videoDuration = store.videoDurationMs
        val uuid = IdGenerator.generate()
        val submission = JSONObject()
        submission.put("cid", cid)
        // Times go out converted by millisToSeconds, as start and end of a single segment.
        submission.put(
            "segment",
            JSONArray()
                .put(SkipSegmentClient.millisToSeconds(startTime))
                .put(SkipSegmentClient.millisToSeconds(endTime))
        )
        submission.put("UUID", uuid)
        submission.put("category", category)
        submission.put("actionType", "skip")
        submission.put("source", 1)
        val body = JSONObject()
        body.put("videoID", bvid)
        body.put("cid", cid)
        body.put("userID", userId)
        body.put("segments", JSONArray().put(submission))
        body.put("videoDuration", SkipSegmentClient.millisToSeconds(videoDuration))
        body.put("userAgent", "BiliSponsorSkip/0.2.4")
        val response = SkipSegmentClient.postJson("${SkipSegmentClient.API_BASE}/skipSegments", body.toString())
        // The cached list and the loaded mark are both dropped before refreshSegments, so no
        // earlier state for this key is kept when it reloads.
        if (response.success) {
            store.segmentCache.remove(key)
            store.loadedKeys.remove(key)
            store.notifyChanged()
            store.refreshSegments(key)
        }
        // The callback runs on the main thread for failures as well as successes.
        store.mainHandler.post(DispatchTask(callback, response, 4))
    }
}
