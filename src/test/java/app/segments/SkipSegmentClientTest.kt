/*
 * Calls SkipSegmentClient and ErrorUtils directly against a fresh local SegmentServer for each
 * test. It covers segment lists for a part, the list of every action, the username update, the
 * version comparison, and how each kind of failure is reported. failNext queues the server's next
 * replies, so each queued failure is used by the call that comes right after it.
 */
package app.segments

import app.qualedor.ApiResponse
import app.qualedor.FailureReason
import app.qualedor.RetryableFailure
import app.qualedor.SegmentsSuccess
import app.qualedor.USER_ID
import app.qualedor.VIDEO
import app.qualedor.startServer
import app.util.ErrorUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SkipSegmentClientTest {
    private val server = startServer()

    @After
    fun stop() {
        server.close()
    }

    /**
     * The cast to SegmentsSuccess makes any failure reply end the test with a ClassCastException.
     */
    private fun segments(cid: String = "1001", bvid: String = VIDEO) = (SkipSegmentClient.fetchSegments(bvid, cid) as SegmentsSuccess).segments

    @Test
    fun fetchSegmentsKeepsThePartsSkipSegmentsInStartOrder() {
        val held = segments()
        assertEquals(listOf("seg-early", "seg-late"), held.map { it.uuid })
        // Times are in milliseconds: the first segment runs from 5250 to 20000.
        assertEquals(5250 to 20000, held[0].startMs to held[0].endMs)
        assertEquals(listOf("seg-other-part"), segments("2002").map { it.uuid })
        // A leading space and a trailing newline around the bvid give the same list.
        assertEquals(held, segments(bvid = " $VIDEO\n"))
    }

    @Test
    fun fetchSpecialSegmentsListsEveryActionOfThePart() {
        val all = (SkipSegmentClient.fetchSpecialSegments(VIDEO, "1001") as SegmentsSuccess).segments
        // The list has four entries, including seg-full and seg-mute, which fetchSegments leaves
        // out; seg-full is first and has end 0.
        assertEquals(listOf("seg-full", "seg-early", "seg-mute", "seg-late"), all.map { it.uuid })
        assertEquals(0, all[0].endMs)
    }

    @Test
    fun setUsernameStoresTheName() {
        // The name has a space, CJK characters and &, and the server must store it exactly as
        // given.
        assertTrue(SkipSegmentClient.setUsername(USER_ID, "新 名字&1").success)
        assertEquals("新 名字&1", server.username(USER_ID))
    }

    @Test
    fun loadVersionInfoComparesTheLatestRelease() {
        // "v0.10.0" against the latest release 0.3.0 shows no update: compared as numbers, 10 > 3,
        // even though as text "0.3" sorts after "0.10".
        assertFalse(ErrorUtils.loadVersionInfo("v0.10.0")!!.updateAvailable)
    }

    @Test
    fun failureBranches() {
        // fetchSegments: 404 is an empty success, 5xx and a malformed body are retryable, other codes not.
        assertEquals(SegmentsSuccess(emptyList()), SkipSegmentClient.fetchSegments("BV-not-held", "1"))
        server.failNext(503, "down")
        assertEquals(RetryableFailure("server returned HTTP 503", true), SkipSegmentClient.fetchSegments(VIDEO, "1001"))
        server.failNext(403, "no")
        assertEquals(RetryableFailure("server returned HTTP 403", false), SkipSegmentClient.fetchSegments(VIDEO, "1001"))
        server.failNext(200, "not json")
        assertTrue((SkipSegmentClient.fetchSegments(VIDEO, "1001") as RetryableFailure).retryable)

        // fetchUserStats: the first failure is returned; a malformed body fails too.
        server.failNext(500, "")
        assertEquals(FailureReason("HTTP 500"), SkipSegmentClient.fetchUserStats(USER_ID))
        // Neither queued body is complete stats, one JSON missing fields and one not JSON, and the
        // call still reports a FailureReason.
        server.failNext(200, "{\"viewCount\": 3}")
        server.failNext(200, "<html>")
        assertTrue(SkipSegmentClient.fetchUserStats(USER_ID) is FailureReason)

        // postJson: a blank error body reads as "HTTP <code>"; no server gives -1.
        server.failNext(500, "")
        assertEquals(ApiResponse(false, 500, "HTTP 500"), SkipSegmentClient.setUsername(USER_ID, "x"))
        // An unknown UUID gives 404, which postJson returns as its httpCode.
        assertEquals(404, SkipSegmentClient.postJson("${SkipSegmentClient.API_BASE}/voteOnSponsorTime?UUID=none&userID=$USER_ID&type=1", null).httpCode)
        server.close()
        // With the server closed, no HTTP reply arrives, and httpCode is -1.
        assertEquals(-1, SkipSegmentClient.setUsername(USER_ID, "x").httpCode)
    }
}
