/*
 * Talks to a skip-segment web API and bundles unrelated UI helpers behind one class whose integer
 * variant picks some behaviour. Segment lookups hash the video id and send only a short prefix.
 * The server's reply is then filtered down to one video part and returned as start-sorted
 * segments. User statistics come from two chained GET requests, and username changes go through a
 * shared POST helper. Every request sets the same timeouts and headers, opens its own connection
 * and disconnects in a finally block. Other helpers handle preference summaries, shape edges, menu
 * callbacks, text deletion around emoji spans and calendar style attributes.
 */
package app.segments

import android.view.inputmethod.InputConnection
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import app.qualedor.ApiResponse
import app.qualedor.Category
import app.qualedor.DoubleResult
import app.qualedor.FailureMessage
import app.qualedor.FailureReason
import app.qualedor.FetchResult
import app.qualedor.RetryableFailure
import app.qualedor.Segment
import app.qualedor.SegmentsSuccess
import app.qualedor.StatsResult
import app.qualedor.SuccessResult
import app.qualedor.Success
import app.qualedor.UserStats
import com.google.android.material.resources.MaterialResources
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.shape.ShapePath
import app.util.ErrorUtils
import app.styleable.StyleableAttributes

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Path
import android.graphics.Rect
import android.text.Editable
import android.text.Selection
import android.text.TextUtils

import androidx.emoji2.text.EmojiSpan
import androidx.fragment.app.Fragment
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The variant is fixed at construction and read by provideSummary: 11 selects the edit-text
 * branch, and any other value selects the list branch.
 */
open class SkipSegmentClient(@JvmField val variant: Int) : MenuPresenter.Callback {

    /**
     * The fragment is not used; every instance built this way gets variant 17.
     */
    constructor(owner: Fragment) : this(17)

    /**
     * Keeps a side sheet settling toward [targetState], one animation frame at a time; [posted] is
     * true while a frame is posted (TaskRunnable runs the frame).
     */
    class Holder(@JvmField val owner: Any?, @JvmField val view: android.view.View, @JvmField val dragHelper: androidx.customview.widget.ViewDragHelper?) {
        @JvmField var posted = false
        @JvmField var targetState = 0

        // Only one frame is posted at a time. While posted stays true, further calls just
        // overwrite targetState, so the pending frame settles toward the latest state.
        fun continueSettling(state: Int) {
            targetState = state
            if (!posted) {
                androidx.core.view.ViewCompat.postOnAnimation(view, app.ui.TaskRunnable(13, this))
                posted = true
            }
        }
    }

    /**
     * Closing the menu needs no work here.
     */
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {}

    /**
     * True only for instances of MarkerEdge or its subclasses.
     */
    open fun isMarkerEdge(): Boolean {
        return this is MarkerEdge
    }

    /**
     * The default edge is a straight line from the current point to (length, 0); center and
     * interpolation are ignored.
     */
    open fun getEdgePath(length: Float, center: Float, interpolation: Float, path: ShapePath) {
        path.lineTo(length, 0.0f)
    }

    /**
     * Returning false reports that this callback did not handle the submenu.
     */
    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        return false
    }

    /**
     * Throws NameNotFoundException when no package with that name is installed; the signatures
     * array itself may be null.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSignatures(manager: PackageManager, packageName: String): Array<Signature>? {
        return manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    /**
     * This base version rejects every sequence.
     */
    open fun accepts(sequence: CharSequence): Boolean {
        return false
    }

    /**
     * Each branch casts without checking, so a preference of the wrong type throws
     * ClassCastException. When the value is empty, both branches fall back to the same string
     * resource.
     */
    open fun provideSummary(preference: Preference): CharSequence? {
        when (variant) {
            11 -> {
                val editTextPreference = preference as EditTextPreference
                return if (TextUtils.isEmpty(editTextPreference.text)) {
                    editTextPreference.context.getString(2131689617)
                } else {
                    editTextPreference.text
                }
            }
            else -> {
                val listPreference = preference as ListPreference
                val index = listPreference.findIndexOfValue(listPreference.value)
                // findIndexOfValue gives -1 when the current value matches no entry value, so a
                // stale or unset value falls back to the resource string.
                val entry = if (index >= 0) listPreference.entries?.get(index) else null
                return if (TextUtils.isEmpty(entry)) {
                    listPreference.context.getString(2131689617)
                } else {
                    // The lookup is repeated and yields the same entry already found above.
                    val currentIndex = listPreference.findIndexOfValue(listPreference.value)
                    if (currentIndex >= 0) listPreference.entries?.get(currentIndex) else null
                }
            }
        }
    }

    companion object {
        private const val USER_AGENT = "BiliSponsorSkip"
        private const val EXT_VERSION = "0.2.4"
        /** The segment API's address: the system property segments.api.base, else the public server. */
        @JvmStatic
        val API_BASE: String get() = System.getProperty("segments.api.base") ?: "https://www.bsbsb.top/api"

        /**
         * This and the next two static slots start as null and are public and mutable, so readers
         * must handle null.
         */
        @JvmField
        var defaultInstance: SkipSegmentClient? = null

        @JvmField
        var alternateInstance: SkipSegmentClient? = null

        @JvmField
        var fallbackInstance: SkipSegmentClient? = null

        /**
         * Fails fast on a zero style id, then reads the calendar item attributes and returns a new
         * instance with variant 21.
         */
        @JvmStatic
        fun createCalendarItemStyle(context: Context, styleResId: Int): SkipSegmentClient {
            ErrorUtils.checkArgument("Cannot create a CalendarItemStyle with a styleResId of 0", styleResId != 0)
            val array = context.obtainStyledAttributes(styleResId, StyleableAttributes.calendarItem)
            // Rect takes left, top, right, bottom, so attribute indexes 0, 2, 1 and 3 fill those
            // sides in that order.
            val insets = Rect(
                array.getDimensionPixelOffset(0, 0),
                array.getDimensionPixelOffset(2, 0),
                array.getDimensionPixelOffset(1, 0),
                array.getDimensionPixelOffset(3, 0)
            )
            MaterialResources.getColorStateList(context, array, 4)
            MaterialResources.getColorStateList(context, array, 9)
            MaterialResources.getColorStateList(context, array, 7)
            array.getDimensionPixelSize(8, 0)
            ShapeAppearanceModel.builder(context, array.getResourceId(5, 0), array.getResourceId(6, 0)).build()
            // The insets were already copied into the Rect, so the checks below still work after
            // the TypedArray is recycled.
            array.recycle()
            val style = SkipSegmentClient(21)
            ErrorUtils.checkNonNegative(insets.left)
            ErrorUtils.checkNonNegative(insets.top)
            ErrorUtils.checkNonNegative(insets.right)
            ErrorUtils.checkNonNegative(insets.bottom)
            return style
        }

        /**
         * GETs a JSON object and returns one numeric field. Only a 200 reply is parsed; network
         * errors and malformed JSON are caught and become FailureMessage.
         */
        @JvmStatic
        fun fetchJsonDouble(url: String, key: String): DoubleResult {
            // A malformed url throws here, outside the try, so it propagates to the caller instead
            // of becoming a FailureMessage.
            val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
            return try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Origin", USER_AGENT)
                    setRequestProperty("X-Ext-Version", EXT_VERSION)
                }
                val code = connection.responseCode
                if (code != 200) {
                    // A missing record counts as zero rather than as an error.
                    return if (code == 404) SuccessResult(0.0) else FailureMessage("HTTP $code")
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // For example, the body {"viewCount": 42} with key viewCount gives 42.0. If the
                // key is absent or not numeric, the result is 0.0.
                SuccessResult(JSONObject(body).optDouble(key, 0.0))
            } catch (t: Throwable) {
                // Some exceptions have no message, so the class's simple name is used instead.
                FailureMessage(t.message ?: t.javaClass.simpleName)
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Returns the first Category whose key equals the given key; if none matches, returns the
         * fallback, which may itself be null.
         */
        @JvmStatic
        fun findCategory(key: String?, fallback: Category?): Category? {
            return Category.entries.firstOrNull { it.key == key } ?: fallback
        }

        /**
         * Because the fallback is non-null, the result is never null.
         */
        @JvmStatic
        fun parseMode(key: String?, fallback: Category): Category = findCategory(key, fallback) ?: fallback

        /** Every segment of the part, whatever its action (the segments tab lists them all). */
        @JvmStatic
        fun fetchSpecialSegments(bvid: String, cid: String): FetchResult = fetchSegments(bvid, cid, everyAction = true)

        /**
         * Each call builds a fresh Path holding a single line segment.
         */
        @JvmStatic
        fun linePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        /**
         * Deletes text around a collapsed caret only when the affected range touches an EmojiSpan;
         * the range is then widened so every such span is removed whole. It returns true only when
         * it deleted something.
         */
        @JvmStatic
        fun deleteSurroundingText(
            connection: InputConnection,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            // Negative lengths or a missing editable are rejected before any index arithmetic.
            if (editable == null || beforeLength < 0 || afterLength < 0) return false
            val selectionStart = Selection.getSelectionStart(editable)
            val selectionEnd = Selection.getSelectionEnd(editable)
            // A real selection, where start differs from end, is not handled; only a plain caret
            // is.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) return false
            var start: Int
            var end: Int
            if (inCodePoints) {
                // Step back over whole code points; an unpaired surrogate makes the range invalid.
                start = -1
                var remainingBefore = maxOf(beforeLength, 0)
                val textLength = editable.length
                if (selectionStart >= 0 && textLength >= selectionStart && remainingBefore >= 0) {
                    var index = selectionStart
                    var waitingForHigh = false
                    while (true) {
                        if (remainingBefore == 0) {
                            start = index
                            break
                        }
                        index--
                        if (index < 0) {
                            if (!waitingForHigh) start = 0
                            break
                        }
                        val ch = editable[index]
                        if (waitingForHigh) {
                            // A low surrogate must be preceded by a high one; anything else ends
                            // the walk with start still -1.
                            if (!Character.isHighSurrogate(ch)) break
                            remainingBefore--
                            waitingForHigh = false
                        } else if (!Character.isSurrogate(ch)) {
                            remainingBefore--
                        } else if (Character.isHighSurrogate(ch)) {
                            // A high surrogate with no low surrogate after it inside the counted
                            // span is malformed, so the walk stops.
                            break
                        } else {
                            waitingForHigh = true
                        }
                    }
                }
                // Step forward over whole code points the same way.
                end = -1
                var remainingAfter = maxOf(afterLength, 0)
                val length = editable.length
                if (selectionEnd >= 0 && length >= selectionEnd && remainingAfter >= 0) {
                    var index = selectionEnd
                    var waitingForLow = false
                    while (true) {
                        if (remainingAfter == 0) {
                            end = index
                            break
                        }
                        if (index >= length) {
                            if (!waitingForLow) end = length
                            break
                        }
                        val ch = editable[index]
                        if (waitingForLow) {
                            if (!Character.isLowSurrogate(ch)) break
                            remainingAfter--
                            index++
                            waitingForLow = false
                        } else if (!Character.isSurrogate(ch)) {
                            remainingAfter--
                            index++
                        } else if (Character.isLowSurrogate(ch)) {
                            break
                        } else {
                            index++
                            waitingForLow = true
                        }
                    }
                }
                // A broken pair on either side cancels the whole deletion.
                if (start == -1 || end == -1) return false
            } else {
                // Code-unit mode just clamps to the text bounds. For example, a caret at 2 with
                // beforeLength 5 gives start 0.
                start = maxOf(selectionStart - beforeLength, 0)
                end = minOf(selectionEnd + afterLength, editable.length)
            }
            // getSpans returns spans that overlap start..end, including ones that reach outside
            // it.
            val spans = editable.getSpans(start, end, EmojiSpan::class.java)
            // With no emoji span in range, nothing is deleted here and the method returns false.
            if (spans != null && spans.isNotEmpty()) {
                // Widen the range so that emoji spans are removed whole.
                for (span in spans) {
                    val spanStart = editable.getSpanStart(span)
                    val spanEnd = editable.getSpanEnd(span)
                    // For example, a range of 4..5 with an emoji span at 3..5 widens to 3..5, so
                    // no half of the emoji is left behind.
                    start = minOf(spanStart, start)
                    end = maxOf(spanEnd, end)
                }
                val deleteStart = maxOf(start, 0)
                val deleteEnd = minOf(end, editable.length)
                // Bracketing the delete in a batch edit presents it to the connection as one
                // change.
                connection.beginBatchEdit()
                editable.delete(deleteStart, deleteEnd)
                connection.endBatchEdit()
                return true
            }
            return false
        }

        /**
         * Negative input becomes 0. For whole milliseconds the rounding keeps every digit, so 1234
         * gives 1.234 and -5 gives 0.0.
         */
        @JvmStatic
        fun millisToSeconds(ms: Int): Double {
            val clamped = if (ms < 0) 0 else ms
            val rounded = kotlin.math.round(clamped / 1000.0 * 1000.0)
            return rounded / 1000.0
        }

        /**
         * Sends two requests in order, and a failure of the first returns early without sending
         * the second. A 404 on either request counts as zero.
         */
        @JvmStatic
        fun fetchUserStats(userId: String): StatsResult {
            // URLEncoder uses form encoding, so a space in the id becomes '+'.
            val id = URLEncoder.encode(userId, "UTF-8")
            val views = fetchJsonDouble(
                "$API_BASE/getViewsForUser?userID=$id",
                "viewCount"
            )
            if (views is FailureMessage) return FailureReason(views.message)
            val timeSaved = fetchJsonDouble(
                "$API_BASE/getSavedTimeForUser?userID=$id",
                "timeSaved"
            )
            if (timeSaved is FailureMessage) return FailureReason(timeSaved.message)
            // The casts rely on every non-FailureMessage result being a SuccessResult. toLong
            // drops the fraction (12.9 gives 12), and negative values are clamped to 0.
            val viewCount = (views as SuccessResult).value.toLong().coerceAtLeast(0L)
            val minutes = (timeSaved as SuccessResult).value.coerceAtLeast(0.0)
            return Success(UserStats(viewCount, minutes))
        }

        /**
         * Both values travel in the query string. The body is null, so no Content-Type is sent and
         * no output stream is written.
         */
        @JvmStatic
        fun setUsername(userId: String, username: String): ApiResponse {
            val encodedId = URLEncoder.encode(userId, "UTF-8")
            val encodedName = URLEncoder.encode(username, "UTF-8")
            return postJson("$API_BASE/setUsername?userID=$encodedId&username=$encodedName", null)
        }

        @JvmStatic
        fun encodeQueryValue(value: String): String {
            // Uses form encoding with UTF-8, so a space becomes '+' instead of %20.
            return URLEncoder.encode(value, Charsets.UTF_8.name())
        }

        /**
         * A 2xx status sets success and reads the response body. Other statuses read the error stream,
         * which may be null. An empty or blank body is replaced by "HTTP <code>", and a thrown
         * exception gives httpCode -1. A malformed url throws before the try.
         */
        @JvmStatic
        fun postJson(url: String, body: String?): ApiResponse {
            val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
            return try {
                connection.apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Origin", USER_AGENT)
                    setRequestProperty("X-Ext-Version", EXT_VERSION)
                    // Output is enabled only when there is a body; a body-less POST writes
                    // nothing.
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // The body must be written before responseCode is read, because reading
                        // the code sends the request.
                        outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    }
                }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                ApiResponse(success = code in 200..299, httpCode = code, message = text.ifBlank { "HTTP $code" })
            } catch (t: Throwable) {
                ApiResponse(success = false, httpCode = -1, message = t.message ?: t.javaClass.simpleName)
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Maps outcomes to results. 200 parses the body, 404 gives an empty list, 5xx is a
         * retryable failure and other codes are non-retryable. Thrown exceptions are retryable.
         */
        @JvmStatic
        @JvmOverloads
        fun fetchSegments(bvid: String, cid: String, everyAction: Boolean = false): FetchResult {
            val cleaned = bvid.trim()
            // Only a short hash prefix of the video id is sent; the server returns all matching videos.
            val digest = MessageDigest.getInstance("SHA-256").digest(cleaned.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so keeping 4 characters sends the first
            // two bytes of the hash; bytes 0x0a and 0xff would give "0aff".
            val prefix = digest.joinToString("") { "%02x".format(it) }.take(4)
            val url = "$API_BASE/skipSegments/$prefix"
            val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
            return try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Origin", USER_AGENT)
                    setRequestProperty("X-Ext-Version", "0.13.0")
                }
                val code = connection.responseCode
                when {
                    code == 200 -> {
                        val body = connection.inputStream.bufferedReader().use { it.readText() }
                        // The trimmed id is passed on because the reply may list several videos
                        // that share the prefix, and parseSegments keeps only the exact match.
                        SegmentsSuccess(parseSegments(body, cleaned, cid, everyAction))
                    }
                    code == 404 -> SegmentsSuccess(emptyList())
                    code in 500..599 -> RetryableFailure("server returned HTTP $code", true)
                    else -> RetryableFailure("server returned HTTP $code", false)
                }
            } catch (t: Throwable) {
                // JSONException from parseSegments is thrown inside the try, so a malformed body
                // also ends up here marked retryable.
                RetryableFailure(t.message ?: t.javaClass.name, true)
            } finally {
                connection.disconnect()
            }
        }

        @JvmStatic
        @JvmOverloads
        @Throws(JSONException::class)
        fun parseSegments(json: String, bvid: String, cid: String, everyAction: Boolean = false): List<Segment> {
            val root = JSONArray(json)
            var videoEntry: JSONObject? = null
            for (i in 0 until root.length()) {
                val entry = root.optJSONObject(i) ?: continue
                if (entry.optString("videoID") == bvid) {
                    videoEntry = entry
                    break
                }
            }
            val entry = videoEntry ?: return emptyList()
            val segmentArray = entry.optJSONArray("segments") ?: return emptyList()
            val result = buildList {
                for (i in 0 until segmentArray.length()) {
                    val item = segmentArray.optJSONObject(i) ?: continue
                    if (item.optString("cid") != cid) continue
                    val category = item.optString("category")
                    // optString never returns null, so this check in effect skips items with a
                    // blank category.
                    if (category.isNullOrBlank()) continue
                    // A missing actionType counts as skip; any other action is dropped unless
                    // everyAction keeps it. A whole-video item (actionType "full") has no range and
                    // comes as 0..0; every other item needs a range of its own.
                    val action = item.optString("actionType", "skip")
                    if (action != "skip" && !everyAction) continue
                    if (action == "full") {
                        add(Segment(startMs = 0, endMs = 0, uuid = item.optString("UUID"), category = category, votes = item.optInt("votes", 0)))
                        continue
                    }
                    val range = item.optJSONArray("segment") ?: continue
                    if (range.length() < 2) continue
                    // Seconds become truncated milliseconds, so [12.3456, 20] gives 12345..20000.
                    // A missing or non-numeric bound gives -1.0, which becomes -1000 and is
                    // rejected below.
                    val startMs = (range.optDouble(0, -1.0) * 1000.0).toInt()
                    val endMs = (range.optDouble(1, -1.0) * 1000.0).toInt()
                    // Negative starts and empty or reversed ranges are dropped.
                    if (startMs < 0 || endMs <= startMs) continue
                    add(
                        Segment(
                            startMs = startMs,
                            endMs = endMs,
                            uuid = item.optString("UUID"),
                            category = category,
                            votes = item.optInt("votes", 0),
                        )
                    )
                }
            }
            // The sort is stable, so whole-video items, which sit at 0, keep their input order
            // among themselves and stay ahead of any later segment.
            return result.sortedBy { it.startMs }
        }
    }
}
