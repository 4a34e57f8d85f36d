package app.qualedor

typealias LegacyRequestResult = StatsResult
typealias SuccessResult2 = Success
typealias SkipStatsResult = Success
typealias LegacyRequestFailure = FailureReason

/** Outcome of the user stats request: [Success] or [FailureReason]. */
sealed interface StatsResult
