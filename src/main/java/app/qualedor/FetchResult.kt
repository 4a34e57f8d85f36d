package app.qualedor

/** Outcome of a segment fetch: [SegmentsSuccess] or [RetryableFailure]. */
sealed interface FetchResult
