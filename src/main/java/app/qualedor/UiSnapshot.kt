/*
 * An immutable value holding the current video, its segment lists, duration, playback position,
 * three display flags and a user id.
 */
package app.qualedor

data class UiSnapshot(
    val video: VideoKey?,
    val segments: List<Segment>,
    val allSegments: List<Segment>,
    val durationMs: Int,
    @JvmField val currentPositionMs: Int,
    val showTitleLabel: Boolean,
    val showProgressMarkers: Boolean,
    val showSubmissionButton: Boolean,
    val userId: String
)
