package app.qualedor

typealias FetchSuccess = SegmentsSuccess

/** Outcome of a segment fetch: [SegmentsSuccess] or [RetryableFailure]. */
sealed interface FetchResult
