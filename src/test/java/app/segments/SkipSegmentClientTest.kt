package app.segments

import app.qualedor.ApiResponse
import app.qualedor.FailureReason
import app.qualedor.RetryableFailure
import app.qualedor.SegmentsSuccess
import app.util.ErrorUtils
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import segmentserver.SegmentServer

@RunWith(RobolectricTestRunner::class)
class SkipSegmentClientTest {
    private lateinit var server: SegmentServer
    private val video = "BV1xx411c7mD"
    private val user = "user-alpha-0123456789abcdef0123456789"

    @Before
    fun start() {
        server = SegmentServer.start(Paths.get("stubs/server/sample-data.json")).pointModuleHere()
    }

    @After
    fun stop() {
        server.close()
    }

    private fun segments(cid: String = "1001") = (SkipSegmentClient.fetchSegments(video, cid) as SegmentsSuccess).segments

    @Test
    fun fetchSegmentsKeepsThePartsSkipSegmentsInStartOrder() {
        val held = segments()
        assertEquals(listOf("seg-early", "seg-late"), held.map { it.uuid })
        assertEquals(5250 to 20000, held[0].startMs to held[0].endMs)
        assertEquals(listOf("seg-other-part"), segments("2002").map { it.uuid })
    }

    @Test
    fun fetchSpecialSegmentsListsEveryActionOfThePart() {
        val all = (SkipSegmentClient.fetchSpecialSegments(video, "1001") as SegmentsSuccess).segments
        assertEquals(listOf("seg-full", "seg-early", "seg-mute", "seg-late"), all.map { it.uuid })
        assertEquals(0, all[0].endMs)
    }

    @Test
    fun setUsernameStoresTheName() {
        assertTrue(SkipSegmentClient.setUsername(user, "新 名字&1").success)
        assertEquals("新 名字&1", server.username(user))
    }

    @Test
    fun loadVersionInfoComparesTheLatestRelease() {
        assertTrue(ErrorUtils.loadVersionInfo("0.2.4")!!.updateAvailable)
        assertFalse(ErrorUtils.loadVersionInfo("v0.10.0")!!.updateAvailable)
    }

    @Test
    fun failureBranches() {
        // fetchSegments: 404 is an empty success, 5xx and a malformed body are retryable, other codes not.
        assertEquals(SegmentsSuccess(emptyList()), SkipSegmentClient.fetchSegments("BV-not-held", "1"))
        server.failNext(503, "down")
        assertEquals(RetryableFailure("server returned HTTP 503", true), SkipSegmentClient.fetchSegments(video, "1001"))
        server.failNext(403, "no")
        assertEquals(RetryableFailure("server returned HTTP 403", false), SkipSegmentClient.fetchSegments(video, "1001"))
        server.failNext(200, "not json")
        assertTrue((SkipSegmentClient.fetchSegments(video, "1001") as RetryableFailure).retryable)

        // fetchUserStats: the first failure is returned; a malformed body fails too.
        server.failNext(500, "")
        assertEquals(FailureReason("HTTP 500"), SkipSegmentClient.fetchUserStats(user))
        server.failNext(200, "{\"viewCount\": 3}")
        server.failNext(200, "<html>")
        assertTrue(SkipSegmentClient.fetchUserStats(user) is FailureReason)

        // postJson: a blank error body reads as "HTTP <code>"; no server gives -1.
        server.failNext(500, "")
        assertEquals(ApiResponse(false, 500, "HTTP 500"), SkipSegmentClient.setUsername(user, "x"))
        assertEquals(404, SkipSegmentClient.postJson("${SkipSegmentClient.API_BASE}/voteOnSponsorTime?UUID=none&userID=$user&type=1", null).httpCode)
        server.close()
        assertEquals(-1, SkipSegmentClient.setUsername(user, "x").httpCode)
    }
}
