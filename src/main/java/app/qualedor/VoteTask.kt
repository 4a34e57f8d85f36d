/*
 * Sends a vote on one segment from a worker thread, then reports the response to the callback on
 * the main thread whether or not the vote succeeded.
 */
package app.qualedor

import app.segments.SkipSegmentClient

import java.util.function.BiFunction

class VoteTask(
    val store: SegmentStore,
    val segment: Segment,
    val settings: SettingsSnapshot,
    val voteType: Int,
    val key: VideoKey,
    val callback: VoteCallback
) : Runnable {
    override fun run() {
        val response = SkipSegmentClient.postJson(
            "${SkipSegmentClient.API_BASE}/voteOnSponsorTime?UUID=${SkipSegmentClient.encodeQueryValue(segment.uuid)}" +
                "&userID=${SkipSegmentClient.encodeQueryValue(settings.userId)}&type=$voteType",
            null
        )
        if (response.success) {
            // On success, only a list already cached for this key is rewritten, adjusting that
            // segment's votes by one; an uncached key stays uncached.
            store.segmentCache.computeIfPresent(key, BiFunction(SheetStateAction(voteType, segment)::invoke))
            store.notifyChanged()
        }
        store.mainHandler.post(DispatchTask(callback, response, 6))
    }
}
