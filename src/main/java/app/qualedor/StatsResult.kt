package app.qualedor

/** Outcome of the user stats request: [Success] or [FailureReason]. */
sealed interface StatsResult
