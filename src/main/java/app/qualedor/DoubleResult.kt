package app.qualedor

/** Outcome of reading one number from the API: [SuccessResult] or [FailureMessage]. */
sealed interface DoubleResult
